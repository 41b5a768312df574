/*
 * Stands in for the host application: it runs the bundles it is given in Apache Felix, with a Shell
 * that prints each notification and ServerCalls, which hands on each line of standard input as a
 * server call.
 */
package se.pelrabex.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.ui.Shell;

public class Host {

    public static void main(String[] bundlePaths) throws Exception {
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
                .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-cache",
                        Constants.FRAMEWORK_STORAGE_CLEAN,
                        Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                        Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
                        "se.pelrabex.extensions.ui,se.pelrabex.extensions.messaging,"
                                + "org.openjdk.nashorn.api.scripting"));
        framework.start();
        BundleContext context = framework.getBundleContext();
        ServerCalls serverCalls = new ServerCalls();
        context.registerService(Shell.class, System.out::println, null);
        context.registerService(MessageService.class, serverCalls, null);

        List<Bundle> bundles = new ArrayList<>();
        for (String path : bundlePaths)
            bundles.add(context.installBundle(new File(path).toURI().toString()));
        for (Bundle bundle : bundles)
            bundle.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
            serverCalls.call(line);
        // Stopping the framework unbinds and deactivates the components.
        framework.stop();
        framework.waitForStop(0);
    }
}
