/*
 * Checked exception that carries only a caller-supplied message.
 */
package app.analytics;

public class FileOperationException extends Exception {
    public FileOperationException(String message) {
        super(message);
    }
}
