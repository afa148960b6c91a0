/*
 * Checked exception with a message only; no cause is attached.
 */
package app.analytics;

public class PreviewException extends Exception {

    public PreviewException(String message) {
        super(message);
    }
}
