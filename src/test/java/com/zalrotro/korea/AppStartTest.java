/*
 * End-to-end test of the first start. A stub GameServer serving stubs/server/files runs around
 * each test, Main_Activity is started on a fresh install, and the test checks the copied data
 * files before it builds the home screen from the captured intent.
 */
package com.zalrotro.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.zalrotro.korea.activity.Main_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.phone.zigzagia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Paths;

import stubs.server.GameServer;

/** The start runs from the launcher screen to the home screen, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        // Started before and stopped after every test, so each test gets its own server.
        server = new GameServer(Paths.get("stubs/server/files"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startCopiesTheDataAndReachesTheHomeScreen() throws Exception {
        // Runs before Main_Activity is built, so the settings store uses this test's preferences.
        AppRunner.freshInstall();
        Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
        Intent next = AppRunner.awaitStarted(main, Start_Activity.class);
        assertTrue("the start reaches the home screen", next != null);
        File files = new File(AppContext.getContext().getFilesDir(), "Zalrotro");
        // The first-run copy must leave non-empty word and index files and a version file under
        // files/Zalrotro.
        assertTrue(new File(files, "wordDir/korearelay.dat").length() > 0);
        assertTrue(new File(files, "korData/today.idx").length() > 0);
        assertTrue(new File(files, "version.dat").exists());

        Start_Activity home = Robolectric.buildActivity(Start_Activity.class, next).setup().get();
        String points = ((TextView) home.findViewById(R.id.point_num)).getText().toString();
        String level = ((TextView) home.findViewById(R.id.ib_main_level)).getText().toString();
        String today = ((TextView) home.findViewById(R.id.ib_word_explain)).getText().toString();
        System.out.println("Reached " + home.getClass().getSimpleName() + ": points " + points
                + ", level " + level + ", today's word: " + today);
        // A fresh install shows the first entry of level_list as the level.
        assertEquals(home.getResources().getStringArray(R.array.level_list)[0], level);
        assertTrue(today.length() > 0);
    }
}
