package app.ui;

/**
 * Lets objects subscribe to an activity's lifecycle events.
 */
public interface ActivityCallbackRegistrar {

    void registerCallback(ActivityCallback callback);

}
