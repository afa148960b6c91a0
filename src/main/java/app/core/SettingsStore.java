/*
 * Wraps the app's private "default_spf" SharedPreferences file, exposing it directly and through
 * helpers that each store one value with apply(). apply() updates memory at once and writes to
 * disk asynchronously.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Manages Shared Preferences
 */
public class SettingsStore {

    private final SharedPreferences prefs;

    public SettingsStore(final Context context, final ThreadHandlers threadHandlers) {
        this.prefs = context.getSharedPreferences(SPF_DEFAULT, Context.MODE_PRIVATE);
    }

    public static final String SPF_DEFAULT = "default_spf";

    public SharedPreferences getPrefs() {
        return this.prefs;
    }

    /**
     * Each helper opens its own editor, so several calls mean several separate apply() writes.
     */
    public void putLong(String keyName, long value) {
        this.prefs.edit().putLong(keyName, value).apply();
    }

    public void putBoolean(String keyName, boolean value) {
        this.prefs.edit().putBoolean(keyName, value).apply();
    }

    public void putInt2(String keyName, int value) {
        this.prefs.edit().putInt(keyName, value).apply();
    }

}
