/*
 * Sends a failed regex split to the controller's error reporter, with the input, the pattern and
 * the syntax error message.
 */
package com.renvatec.nomedia.firebase;

import app.core.AppController;

import java.util.regex.PatternSyntaxException;

public class SplitException extends Exception {

    private SplitException(String msg) {
        super(msg);
    }

    /**
     * Sends on every call, with no count limit.
     */
    public static void reportSplitFailure(String hint, String regex, PatternSyntaxException e) {
        AppController core = AppController.INSTANCE;
        String msg = "PatternSyntaxException: \n"
                + "toSplit: " + hint + "\n"
                + "regex: " + regex + "\n"
                + e.getMessage();
        core.errorReporter.recordException(new SplitException(msg));
    }

}
