/*
 * Stands in for the host application's connection to the server messaging: it hands each server
 * call to every subscriber.
 */
package se.pelrabex.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import se.pelrabex.extensions.messaging.MessageService;

public class ServerCalls implements MessageService {

    private final List<Consumer<String>> subscribers = new CopyOnWriteArrayList<>();

    @Override
    public void subscribeToServerCalls(Consumer<String> listener) {
        subscribers.add(listener);
    }

    @Override
    public void unsubscribeFromServerCalls(Consumer<String> listener) {
        subscribers.remove(listener);
    }

    /**
     * A subscriber that throws has its exception printed, and the others still get the call.
     */
    public void call(String serverCall) {
        for (Consumer<String> subscriber : subscribers) {
            try {
                subscriber.accept(serverCall);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }
}
