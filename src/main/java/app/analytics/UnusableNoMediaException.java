/*
 * Checked exception whose message ends with the status, e.g. 3 gives "nomedia is not usable: 3".
 */
package app.analytics;

public class UnusableNoMediaException extends Exception {
    public UnusableNoMediaException(int status) {
        super("nomedia is not usable: " + status);
    }
}
