/*
 * Exception that carries the message built for the no-marker nomedia report.
 */
package com.renvatec.nomedia.firebase;

public class NomeOnExceptionNotNon extends Exception {

    public NomeOnExceptionNotNon(String msg) {
        super(msg);
    }

}
