package com.renvatec.nomedia.view;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * A snackbar with a duration in milliseconds and one action, built on the Material snackbar.
 */
public class CustomSnackbar {

    private final Snackbar snackbar;

    private CustomSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public static CustomSnackbar make(View anchor, CharSequence text, int durationMs) {
        return new CustomSnackbar(Snackbar.make(anchor, text, durationMs));
    }

    public CustomSnackbar setAction(int resId, View.OnClickListener listener) {
        snackbar.setAction(resId, listener);
        return this;
    }

    public void show() {
        snackbar.show();
    }
}
