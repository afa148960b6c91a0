package core;

import android.content.SharedPreferences;

import app.core.SettingsStore;

/**
 * The stored theme choice: dark, light, or (any other value, the default) follow the system.
 */
public class ThemeMode {

    /** Preference key of the stored choice in the app's settings. */
    public static final String KEY = "theme_mode";
    public static final int SYSTEM = 0;
    public static final int DARK = 1;
    public static final int LIGHT = 2;

    private final int mode;

    public ThemeMode(int mode) {
        this.mode = mode;
    }

    /** Reads the stored choice; with nothing stored the theme follows the system. */
    public static ThemeMode from(SettingsStore settings) {
        SharedPreferences prefs = settings.getPrefs();
        return new ThemeMode(prefs.getInt(KEY, SYSTEM));
    }

    public boolean isDark() {
        return mode == DARK;
    }

    public boolean isLight() {
        return mode == LIGHT;
    }
}
