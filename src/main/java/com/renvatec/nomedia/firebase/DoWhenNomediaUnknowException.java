/*
 * Exception whose message joins a status and an SDK level; status 3 with SDK 29 gives
 * "DoWhenNomediaUnknow: 3-29".
 */
package com.renvatec.nomedia.firebase;

public class DoWhenNomediaUnknowException extends Exception {

    public DoWhenNomediaUnknowException(int status, int sdkInt) {
        super("DoWhenNomediaUnknow: " + status + "-" + sdkInt);
    }

}
