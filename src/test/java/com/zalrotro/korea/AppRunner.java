/*
 * Test helpers that run real activities under Robolectric. startToHome resets static state with
 * freshInstall, builds Main_Activity, waits with awaitStarted for the Start_Activity intent and
 * builds the home screen from that intent. goOffline and mediaPlayers change shadows that later
 * app code reads, so tests call them before the screens they are meant to affect.
 */
package com.zalrotro.korea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zalrotro.korea.activity.Main_Activity;
import com.zalrotro.korea.activity.Start_Activity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the app in Robolectric the way a player does: from the launcher screen on. */
public final class AppRunner {
    private AppRunner() {
    }

    /** Takes the device off the network, so no request is made. */
    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Runs the main looper and lets background work finish until {@code from} starts an activity
     * of the given class; returns its intent, or null after about 40 s.
     */
    public static Intent awaitStarted(Activity from, Class<?> cls) throws InterruptedException {
        // Each round is 100 ms of looper time; the real 20 ms sleep gives background threads time
        // to run between rounds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started;
            // Drains every queued start, so intents for other activities are skipped instead of
            // ending the wait.
            while ((started = shadowOf(from).getNextStartedActivity()) != null) {
                if (started.getComponent().getClassName().equals(cls.getName())) return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Makes this test a fresh install: binds the app's settings store to this test's preferences
     * and drops the text-to-speech engine. Both are statics, so they would otherwise outlive the
     * test that set them.
     */
    public static void freshInstall() {
        try {
            Field tts = ZalrotroApplication.class.getDeclaredField("tts");
            tts.setAccessible(true);
            // The field is static, so the receiver argument is null.
            tts.set(null, null);
            Class<?> store = Class.forName("com.zalrotro.korea.storage.PrefsStore");
            Field instance = store.getDeclaredField("instance");
            Field prefs = store.getDeclaredField("prefs");
            instance.setAccessible(true);
            prefs.setAccessible(true);
            // Only the prefs field of the existing singleton is replaced; the instance itself is
            // kept.
            prefs.set(instance.get(null),
                    PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()));
        } catch (ReflectiveOperationException e) {
            // A renamed field or class makes the test fail instead of running on stale state.
            throw new AssertionError(e);
        }
    }

    /** Lets every sound play for 100 ms and returns each media player made from now on, in order. */
    public static List<ShadowMediaPlayer> mediaPlayers() {
        List<ShadowMediaPlayer> made = new ArrayList<>();
        // Every new player reports a 100 ms duration and no preparation delay, whatever its
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The listener is static and replaces any earlier one; the list fills only as players are
        // made later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(shadow));
        return made;
    }

    /** Starts the app from Main_Activity (first run: the data copy) and opens the home screen. */
    public static Start_Activity startToHome() throws InterruptedException {
        freshInstall();
        Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
        Intent home = awaitStarted(main, Start_Activity.class);
        if (home == null) throw new AssertionError("the start did not reach the home screen");
        return Robolectric.buildActivity(Start_Activity.class, home).setup().get();
    }
}
