/*
 * Exception that only passes the caller's message up to Exception.
 */
package com.renvatec.nomedia.firebase;

public class FileRenameToException extends Exception {

    public FileRenameToException(String msg) {
        super(msg);
    }

}
