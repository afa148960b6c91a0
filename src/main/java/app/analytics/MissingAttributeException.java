/*
 * Checked exception with a fixed message that wraps the given cause.
 */
package app.analytics;

public class MissingAttributeException extends Exception {

    public MissingAttributeException(Throwable cause) {
        super("You must supply a xxx attribute", cause);
    }
}
