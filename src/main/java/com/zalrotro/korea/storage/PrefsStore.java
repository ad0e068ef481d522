/*
 * Wraps the app's default SharedPreferences in one package-private instance that AppSettings and
 * RelayPointStore share. Reads go straight to the preferences, and every write goes through
 * putValue.
 */
package com.zalrotro.korea.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrotro.korea.AppContext;

class PrefsStore {
    private SharedPreferences prefs;
    /**
     * Built eagerly when the class loads, so AppContext.getContext() must already return a context
     * before any storage class is first used.
     */
    private static PrefsStore instance = new PrefsStore();
    private final static Object lock = new Object();

    private PrefsStore() {
        prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    }

    static PrefsStore getInstance() {
        return instance;
    }

    int getInt(String preference, int defaultVal) {
        return prefs.getInt(preference, defaultVal);
    }

    public String getString(String preference, String defaultVal) {
        return prefs.getString(preference, defaultVal);
    }

    /**
     * Chooses the editor method from the value's runtime type. An unsupported type such as Double
     * stores nothing, though apply still runs. apply updates memory at once and saves to disk in
     * the background.
     */
    void putValue(String preference, Object value) {
        synchronized (lock) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value instanceof Boolean) {
                editor.putBoolean(preference, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(preference, (Float) value);
            } else if (value instanceof Integer) {
                editor.putInt(preference, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(preference, (Long) value);
            } else if (value instanceof String) {
                editor.putString(preference, (String) value);
            }
            editor.apply();
        }
    }

    boolean getBoolean(String preference, boolean defaultVal) {
        return prefs.getBoolean(preference, defaultVal);
    }
}
