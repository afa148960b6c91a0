/*
 * Receiver of events dispatched by ListenerManager, plus a start notification.
 */
package app.base;

public interface Listener {

    void onEvent(Event event);

    void onStarted();
}
