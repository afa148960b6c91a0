/*
 * Registers every screen with the app controller before the parent class's creation logic runs.
 */
package com.renvatec.nomedia.act;

import android.os.Bundle;

import app.core.AppController;

public abstract class BaseActivity extends app.ui.BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppController.INSTANCE.attach(this);
        super.onCreate(savedInstanceState);
    }
}
