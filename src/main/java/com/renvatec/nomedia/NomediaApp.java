/*
 * Application entry point that, once the process starts and the platform checks pass, attaches the
 * shared controller and applies the stored theme as the app's default night mode.
 */
package com.renvatec.nomedia;

import androidx.appcompat.app.AppCompatDelegate;

import app.core.AppController;
import core.ThemeMode;

import util.Platform;

import android.app.Application;

public class NomediaApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so the application exists before the controller attaches to
        // it.
        checkNomediaStatus();
    }

    private void checkNomediaStatus() {
        // Either failed check skips attaching and theming entirely.
        if (!Platform.isEnabled()) return;
        if (!Platform.isAllowed(this)) return;
        AppController core = AppController.INSTANCE;
        core.attach(this);
        ThemeMode status = ThemeMode.from(core.appSettings);
        // A mode that is neither dark nor light leaves the night mode as it was.
        if (status.isDark())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else if (status.isLight())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

}
