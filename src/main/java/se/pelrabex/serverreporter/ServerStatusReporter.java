/*
 * Turns JSON server calls into notifications in the GUI shell. Binding a message service
 * subscribes the listener. The listener parses each message with Nashorn, drops any whose domain
 * is not "mail", and builds a localized title and an HTML body from the resource bundle. It adds
 * them to whichever shell was last bound. A message that cannot be parsed or lacks the expected
 * members produces a generic error notification instead.
 */
package se.pelrabex.serverreporter;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;

public class ServerStatusReporter {

    /**
     * Loaded once at construction for the default locale, and it supplies every user-visible
     * string except the error fallbacks.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    
    /**
     * Connection to the server messaging
     */
    private final AtomicReference<MessageService> messages = 
            new AtomicReference<>();
    
    /**
     * The GUI to which we attach notifications.
     */
    private final AtomicReference<Shell> shell = new AtomicReference<>();
    
    /**
     * Nashorn to be able to parse JSON from the server.
     */
    private final ScriptEngine nashorn = 
            new ScriptEngineManager().getEngineByName("nashorn");
    
    /**
     * The same instance is given to subscribe and unsubscribe, so the messaging service can match
     * it when unsubscribing.
     */
    private final Consumer<String> listener = new Consumer<String>() {
        
        @Override
        public void accept(String message) {
            System.out.println(message);
            try {
                // The message is passed as a variable, never spliced into the script source.
                Bindings bindings = nashorn.createBindings();
                bindings.put("serverMessage", message);
                final JSObject result = (JSObject)nashorn.eval("JSON.parse(serverMessage);", bindings);
                // Comparing from the literal side also drops messages with no domain member,
                // without throwing.
                if(!"mail".equals(result.getMember("domain") ) )
                    return;
                // The reason code is passed in but never used, so every notification gets the same
                // "title" entry.
                String title = presentableTitle( 
                                (String)((JSObject)result.getMember("message")).getMember("reason")
                );
                
                String body = presentableBody( 
                            (String)((JSObject)result.getMember("message")).getMember("reason"),
                            (String)((JSObject)result.getMember("message")).getMember("hint")
                );
                
                // The category text is upper-cased with Locale.ROOT so that "error" maps to ERROR
                // under any default locale; an unknown name throws IllegalArgumentException, which
                // is caught below.
                ShellNotification.Category type = 
                                        ShellNotification.Category.valueOf(
                                            result.getMember("category").toString().toUpperCase(Locale.ROOT)
                                        );
                
                shell.get().addNotification( 
                            ShellNotification.newShellNotification( type, title, body ) );
            } catch (ScriptException ex) {
                // Reached when the message text is not valid JSON.
                Logger.getLogger( getClass().getName()).
                            log(Level.WARNING, "", ex );
                String title = "Server called with unintelligeble message";
                String msg = "This is a program error, contact the support" +
                                " if the problem persists.";
                shell.get().addNotification( 
                        ShellNotification.newShellNotification( 
                                    ShellNotification.Category.ERROR, title, msg ));
                
            } catch (NullPointerException | IllegalArgumentException | ClassCastException
                        | MissingResourceException ex) {
                // These cover a missing message, reason, hint or category member, a non-string
                // reason, and a reason with no ".msg" bundle entry; all of them lead to the same
                // notification.
                Logger.getLogger( getClass().getName()).
                            log(Level.WARNING, "", ex );
                String title = "Server called with badly formatted message";
                String msg = "This is a program error, contact the support" +
                                " if the problem persists.";
                shell.get().addNotification( 
                        ShellNotification.newShellNotification( 
                                    ShellNotification.Category.ERROR, title, msg ));
            }
        }
    };
    
    protected void activate( ComponentContext cc ) {
        Logger.getLogger( getClass().getName()).
                            log(Level.INFO, "Starting server status reporter"  );
    }

    protected void deactivate( ComponentContext cc ) {
        Logger.getLogger( getClass() .
                getName() ) .log(Level.INFO, "Stopping server status reporter" );
    }

    /**
     * The service is stored before subscribing, so unbinding can later find it.
     */
    protected final void bindMessageService(final MessageService messageService) {
        this.messages.set(messageService);
        messages.get().subscribeToServerCalls( listener );
    }

    /**
     * Uses the stored service, not the argument, so bind must have run first; the listener is
     * detached before the reference is cleared.
     */
    protected final void unbindMessageService(final MessageService messageService) {
        messages.get().unsubscribeFromServerCalls(listener);
        this.messages.set(null);
        
    }
    
    protected final void bindShell(Shell shell) {
        this.shell.set( shell );
    }

    protected final void unbindShell(Shell shell) {
        this.shell.set( null );
    }
    
    private String presentableTitle( final String reasonCode ) {
        return langBundle.getString("title");
    }
    
    /**
     * Builds an HTML body of two or three paragraphs: the intro, the reason's ".msg" entry, and a
     * hint. For reason "ssl_certificate", the hint is that reason's own ".hint" entry. Reasons
     * starting with "unknown" share "unknown.hint". Any other reason uses "general.hint" followed
     * by the raw hint code, or no hint when the code is empty.
     */
    private String presentableBody( final String reasonCode, final String hintCode ) {
        String introMsg = langBundle.getString( "general.msg" );
        String msg = langBundle.getString( reasonCode + ".msg");
        String hint;
        if(reasonCode.equals( "ssl_certificate" ))
            hint = langBundle.getString( reasonCode + ".hint");
        else if(reasonCode.startsWith("unknown") )
            hint = langBundle.getString( "unknown.hint" );
        else if(hintCode.isEmpty())
            hint = null;
        else hint = langBundle.getString( "general.hint" ) + hintCode;
        // A null hint omits the third paragraph. For example, reason "disk" with hint "" yields
        // only the intro and "disk.msg" paragraphs.
        return
           "<p>" + introMsg + "</p>" 
                  + "<p>" + msg + "</p>" 
                  + (( hint == null )? "" : "<p>" + hint + "</p>");
    }
}
