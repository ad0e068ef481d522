/*
 * Robolectric tests for the text-to-speech set-up: whether the app start offers to install the
 * engine package, what the install dialog does, how the package-added receiver then creates the
 * engine, and in which modes TtsHelper.speak speaks. Each test begins from a fresh offline
 * install, and the engine counts as present only once ENGINE has been added to the shadow package
 * manager. The start is driven by stepping the main looper and collecting every activity
 * Main_Activity starts, keyed by class name.
 */
package com.zalrotro.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.zalrotro.korea.activity.Main_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.activity.TTSInstall_Activity;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.util.PackageAddedReceiver;
import com.zalrotro.korea.util.TtsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The text-to-speech engine, its install dialog and the receiver that starts it. */
@RunWith(RobolectricTestRunner.class)
public class TtsTest {
    /**
     * The package the start checks for and the install dialog asks the market for.
     */
    private static final String ENGINE = "com.google.android.tts";

    @Before
    public void freshDevice() {
        AppRunner.freshInstall();
        AppRunner.goOffline();
    }

    /** Runs the start to the home screen; returns the screens it opened, by class name. */
    private static Map<String, Intent> start() throws InterruptedException {
        // Builds the first screen and advances its start 100 ms at a time, at most 400 steps or 40
        // s of looper time, until Start_Activity has been started.
        Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
        Map<String, Intent> opened = new HashMap<>();
        for (int i = 0; i < 400 && !opened.containsKey(Start_Activity.class.getName()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started;
            // getNextStartedActivity removes each intent it returns, so this loop drains every
            // screen started in this step; a class started twice keeps its later intent.
            while ((started = shadowOf(main).getNextStartedActivity()) != null) {
                opened.put(started.getComponent().getClassName(), started);
            }
            // The short real sleep gives work on other threads time to finish between steps.
            Thread.sleep(20);
        }
        assertTrue("the start reaches the home screen", opened.containsKey(Start_Activity.class.getName()));
        return opened;
    }

    private static boolean receiverRegistered() {
        // Checks the receivers registered on the application object, not on the dialog, for a
        // PackageAddedReceiver.
        return shadowOf(ZalrotroApplication.getInstance()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof PackageAddedReceiver);
    }

    @Test(timeout = 60000)
    public void withoutTheEngineTheStartOffersItAndTheAddedPackageStartsTts() throws Exception {
        Intent offer = start().get(TTSInstall_Activity.class.getName());
        assertNotNull("the install dialog opens", offer);
        assertNull(ZalrotroApplication.getTts());

        TTSInstall_Activity dialog = Robolectric.buildActivity(TTSInstall_Activity.class, offer).setup().get();
        // OK sends the user to the engine's market page, closes the dialog with RESULT_OK and
        // leaves the receiver registered to wait for the install.
        dialog.findViewById(R.id.ib_ok).performClick();
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + ENGINE), store.getData());
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertTrue(receiverRegistered());

        PackageInfo engine = new PackageInfo();
        engine.packageName = ENGINE;
        // Adding the package here does not send the broadcast, so ACTION_PACKAGE_ADDED with a
        // package: URI is sent by hand and delivered by idling the looper.
        shadowOf(dialog.getPackageManager()).installPackage(engine);
        dialog.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ENGINE)));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("the added engine starts the app's TTS", ZalrotroApplication.getTts());
        assertFalse("the receiver unregisters", receiverRegistered());
    }

    @Test(timeout = 60000)
    public void withTheEngineTheStartCreatesTtsAndOpensNoDialog() throws Exception {
        PackageInfo engine = new PackageInfo();
        engine.packageName = ENGINE;
        // With the engine installed before the start, the app creates its TTS directly and opens
        // no dialog.
        shadowOf(AppContext.getContext().getPackageManager()).installPackage(engine);

        assertFalse(start().containsKey(TTSInstall_Activity.class.getName()));
        assertNotNull(ZalrotroApplication.getTts());
    }

    @Test
    public void cancelClosesTheDialogWithoutResult() {
        TTSInstall_Activity dialog = Robolectric.buildActivity(TTSInstall_Activity.class).setup().get();
        // Cancel finishes with RESULT_CANCELED, starts nothing and registers no receiver.
        dialog.findViewById(R.id.ib_cancel).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertFalse(receiverRegistered());
    }

    @Test
    public void speakSaysTheTextInEnglishExceptInTheSuppressedModes() {
        ((ZalrotroApplication) ZalrotroApplication.getInstance()).initTts();
        // initTts is called directly because this test never runs the start; the shadow records
        // what the engine was last asked to speak.
        ShadowTextToSpeech engine = shadowOf(ZalrotroApplication.getTts());
        // Modes 1 to 3 speak nothing, so the last spoken text stays null through all three calls.
        for (int mode = 1; mode <= 3; mode++) {
            TtsHelper.speak("apple", 1.0f, mode);
            assertNull("mode " + mode + " stays silent", engine.getLastSpokenText());
        }
        // Mode 0 speaks the text in the US locale and flushes whatever was queued before it.
        TtsHelper.speak("apple", 1.0f, 0);
        assertEquals("apple", engine.getLastSpokenText());
        assertEquals(Locale.US, engine.getCurrentLanguage());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
    }
}
