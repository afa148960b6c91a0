/*
 * Exception whose message states the unusable status, for example "nomedia is not usable: 2".
 */
package com.renvatec.nomedia.firebase;

public class NomediaUsableException extends Exception {

    public NomediaUsableException(int status) {
        super("nomedia is not usable: " + status);
    }

}
