/*
 * Acts only on a package broadcast whose data URI names com.google.android.tts: it then calls
 * initTts on the application instance and unregisterPackageReceiver after it.
 */
package com.zalrotro.korea.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrotro.korea.ZalrotroApplication;

/**
 * Registered while the text-to-speech engine is being installed. When the added package is the
 * engine the app asks for, it starts the app's TTS and unregisters itself.
 */
public class PackageAddedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // For a package: URI the scheme-specific part is the package name; broadcasts without data
        // are ignored.
        if (intent.getData() == null
                || !"com.google.android.tts".equals(intent.getData().getSchemeSpecificPart())) return;
        ZalrotroApplication app = (ZalrotroApplication) ZalrotroApplication.getInstance();
        app.initTts();
        app.unregisterPackageReceiver();
    }
}
