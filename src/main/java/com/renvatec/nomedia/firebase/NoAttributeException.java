/*
 * Wraps a cause under a fixed message and keeps it as the cause.
 */
package com.renvatec.nomedia.firebase;

public class NoAttributeException extends Exception {

    public NoAttributeException(Throwable e) {
        super("You must supply a xxx attribute", e);
    }

}
