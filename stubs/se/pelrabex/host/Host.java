/*
 * Stands in for the host application: it runs the bundles it is given in Apache Felix, with a Shell
 * that prints each notification and a MessageService that hands each line of standard input to its
 * subscribers as a server call.
 */
package se.pelrabex.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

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
        List<Consumer<String>> subscribers = new CopyOnWriteArrayList<>();
        context.registerService(Shell.class, System.out::println, null);
        context.registerService(MessageService.class, new MessageService() {

            @Override
            public void subscribeToServerCalls(Consumer<String> listener) {
                subscribers.add(listener);
            }

            @Override
            public void unsubscribeFromServerCalls(Consumer<String> listener) {
                subscribers.remove(listener);
            }
        }, null);

        List<Bundle> bundles = new ArrayList<>();
        for (String path : bundlePaths)
            bundles.add(context.installBundle(new File(path).toURI().toString()));
        for (Bundle bundle : bundles)
            bundle.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
            for (Consumer<String> subscriber : subscribers) {
                try {
                    subscriber.accept(line);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        // Stopping the framework unbinds and deactivates the components.
        framework.stop();
        framework.waitForStop(0);
    }
}
