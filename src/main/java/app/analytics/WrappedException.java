/*
 * Checked exception that keeps both a caller message and the underlying cause.
 */
package app.analytics;

public class WrappedException extends Exception {

    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
