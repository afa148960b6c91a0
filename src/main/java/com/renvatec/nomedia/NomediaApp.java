package com.renvatec.nomedia;

import androidx.appcompat.app.AppCompatDelegate;

import core.AppCore;
import core.ThemeMode;

import util.Platform;

import base.BaseApplication;

/**
 * Application entry point; night mode is set at startup from the core's stored theme status.
 */
public class NomediaApp extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        checkNomediaStatus();
    }

    private void checkNomediaStatus() {
        // Core init and theme setup are skipped entirely when the platform is disabled or not
        // allowed for this context.
        if (!Platform.isEnabled()) return;
        if (!Platform.isAllowed(this)) return;
        AppCore core = AppCore.instance;
        // Init must run before reading status, which is taken from the initialised core.
        core.init(this);
        ThemeMode status = core.status;
        // Any status that is neither dark nor light leaves the default night mode untouched.
        if (status.isDark())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else if (status.isLight())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

}
