/*
 * Application object that publishes itself and its context at startup, owns a shared
 * text-to-speech engine whose readiness onInit only logs, and registers or removes a receiver for
 * newly installed packages. initTts must run after onCreate, since it reads the context set there;
 * getTts returns null until initTts has run.
 */
package com.zalrotro.korea;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.zalrotro.korea.util.TtsHelper;
import com.zalrotro.korea.util.PackageAddedReceiver;

import java.util.Locale;

public class ZalrotroApplication extends Application implements TextToSpeech.OnInitListener  {
    public static Application instance;
    private PackageAddedReceiver packageReceiver;
    /**
     * Static so getTts can hand the engine to any class; it stays null until initTts runs.
     */
    private static TextToSpeech tts = null;


    public static Application getInstance() {
        return instance;
    }
    public static TextToSpeech getTts() {
        return tts;
    }

    public void registerPackageReceiver(){
        packageReceiver = new PackageAddedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: data URI, so without this scheme the filter
        // would not match them.
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);
    }
    public void initTts() {
        // This object is passed as the init listener, so onInit fires once the named engine
        // finishes initializing or fails.
        tts = new TextToSpeech(AppContext.getContext(), this, "com.google.android.tts");
    }
    public void unregisterPackageReceiver(){
        unregisterReceiver(packageReceiver);
        // Clearing the field keeps onTerminate from unregistering the same receiver a second time.
        packageReceiver = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This allows using getInstance() method anywhere in the code
        instance = this;
        AppContext.setContext(getApplicationContext());
    }
    @Override
    public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS) {
            Log.d("ZalrotroApplication", "TTS initialize success !!!!!");

            // Both locales are only probed and logged; nothing here changes the engine's language.
            int englishStatus = tts.isLanguageAvailable(Locale.US);
            int koreanStatus = tts.isLanguageAvailable(Locale.KOREA);
            if(englishStatus == TextToSpeech.LANG_MISSING_DATA || englishStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.d("ZalrotroApplication", "English is not available !!!!!");
            }
            if(koreanStatus == TextToSpeech.LANG_MISSING_DATA || koreanStatus == TextToSpeech.LANG_NOT_SUPPORTED)
                Log.d("ZalrotroApplication", "Korean is not available !!!!!");

        } else {
            Log.d("ZalrotroApplication", "Could not initialize TextToSpeech !!!!!");
        }
    }
    @Override
    public void onTerminate() {
        // The receiver is registered only while the TTS engine is being installed, and it
        // unregisters itself once the engine arrives.
        if (packageReceiver != null) unregisterReceiver(packageReceiver);
        TtsHelper.shutdownTts();
        super.onTerminate();
    }
}
