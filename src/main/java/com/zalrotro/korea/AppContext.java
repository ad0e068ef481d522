/*
 * Static holder for the application Context: getContext returns null until setContext runs, and
 * each set replaces the one before.
 */
package com.zalrotro.korea;

import android.content.Context;

/**
 * Holds the application context, set by ZalrotroApplication.onCreate and read everywhere else.
 */
public class AppContext {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context value) {
        context = value;
    }
}
