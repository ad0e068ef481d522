/*
 * Wraps the application's shared TextToSpeech instance. It speaks English text at a given rate,
 * checks whether the Google speech engine package is installed, and releases the engine.
 */
package com.zalrotro.korea.util;

import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ZalrotroApplication;

import java.util.Locale;

public class TtsHelper {

	public static void speak(String text, float fSpeedrate, int useProblem) {
		TextToSpeech tts = ZalrotroApplication.getTts();

		// useProblem values 1, 2 and 3 silence speech entirely. QUEUE_FLUSH then drops anything
		// still queued, so only the newest text plays.
		if(useProblem == 1 || useProblem == 2 || useProblem == 3) {
			return;
		}

		if(tts!=null){
			tts.setLanguage(Locale.US);
			tts.setSpeechRate(fSpeedrate);
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	public static boolean isTtsInstalled(){
		boolean installed = true;

		try{
			AppContext.getContext().getPackageManager().getPackageInfo("com.google.android.tts",PackageManager.GET_META_DATA);

		}catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static void shutdownTts(){
		TextToSpeech tts = ZalrotroApplication.getTts();
		if(tts!=null) {
			tts.stop();
			tts.shutdown();
		}
	}

}
