/*
 * Stands in for the host application's API: only the members that the bundle calls.
 */
package se.pelrabex.extensions.messaging;

import java.util.function.Consumer;

public interface MessageService {

    void subscribeToServerCalls(Consumer<String> listener);

    void unsubscribeFromServerCalls(Consumer<String> listener);
}
