/*
 * Robolectric tests of the word files the first start copies onto the device: the relay word list,
 * the entry columns and the index table the quiz stages take their seeds from. A second test
 * checks that the relay game can prepare fifteen rounds in each of the four dictionaries. Each
 * test starts from a fresh offline install and reaches the home screen before reading, because the
 * readers use the files that start copies.
 */
package com.zalrotro.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrotro.korea.activity.Choseng_Activity;
import com.zalrotro.korea.activity.RelayZigzag_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.util.WordDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/** The word data, as the first run copies it and the readers and the relay game use it. */
@RunWith(RobolectricTestRunner.class)
public class WordDataTest {

    @Before
    public void freshDevice() {
        AppRunner.freshInstall();
        AppRunner.goOffline();
    }

    @Test(timeout = 60000)
    public void theCopiedFilesReadBackAsWords() throws Exception {
        AppRunner.startToHome();
        // Column 1 of an entry reads the English word, 2 the hanja form and 3 the definition line,
        // which begins with the Korean word.
        assertEquals("간호사", WordDataHelper.readRelayWord(7));
        assertEquals("furniture", WordDataHelper.readWordEntry(1, 1));
        assertEquals("看護師", WordDataHelper.readWordEntry(7, 2));
        assertEquals("歌手", WordDataHelper.readWordEntry(3, 2));
        assertEquals("a hanja index past the file's end reads empty", "", WordDataHelper.readWordEntry(401, 2));
        assertEquals("가구 : 장롱, 책상, 의자처럼 집 안에 두고 쓰는 큰 물건.",
                WordDataHelper.readWordEntry(1, 3));
        // Table 5 holds the quiz seeds; each is one less than the relay word index it names, so
        // seed 395 reads word 396, the first quiz word.
        int[] quiz = WordDataHelper.loadIndexTable(5);
        assertEquals(395, quiz[0]);
        assertEquals("위로", WordDataHelper.readRelayWord(quiz[0] + 1));
        // MAX_LEVEL is private, so it is read by reflection; the table must hold five seeds for
        // every stage.
        Field stages = Choseng_Activity.class.getDeclaredField("MAX_LEVEL");
        stages.setAccessible(true);
        assertTrue("five seeds for each stage of the grid", quiz.length >= stages.getInt(null) * 5);
    }

    /** The relay game, opened from the home screen, prepares 15 rounds in each dictionary. */
    @Test(timeout = 180000)
    public void theRelayGameFindsItsChainsRoundAfterRoundInEveryDictionary() throws Exception {
        AppRunner.startToHome();
        // The other dictionaries are bought: the purchase leaves these unlock flags.
        WordDataHelper.accessImageCode(1, 0, "11111");
        // The home screen is built after the unlock flags are written.
        Start_Activity home = Robolectric.buildActivity(Start_Activity.class).setup().get();
        for (int dictionary = 0; dictionary < 4; dictionary++) {
            // Each tap on the right arrow moves the relay dictionary on by one, which the next
            // line checks against the loop's count.
            if (dictionary > 0) home.findViewById(R.id.btn_right).performClick();
            assertEquals(dictionary, AppSettings.getRelayDictionary());
            home.findViewById(R.id.ib_main_relay).performClick();
            Intent game = shadowOf(home).getNextStartedActivity();
            assertNotNull("dictionary " + dictionary + " opens the relay game", game);
            ActivityController<RelayZigzag_Activity> relay =
                    Robolectric.buildActivity(RelayZigzag_Activity.class, game).setup();
            TextView left = relay.get().findViewById(R.id.g_ib_input);
            View pass = relay.get().findViewById(R.id.g_ib_keyboard_key_pass);
            // Rounds go on until the fifteenth is prepared; that last one is checked but not
            // played.
            for (int round = 1; ; round++) {
                // A round is ready when its word count shows; the pass button solves its words.
                long until = System.currentTimeMillis() + 30000;
                while (left.getText().length() == 0 || left.getText().toString().equals("0")) {
                    assertTrue("dictionary " + dictionary + ": round " + round + " is prepared",
                            System.currentTimeMillis() < until);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(5);
                }
                if (round == 15) break;
                int words = Integer.parseInt(left.getText().toString());
                // Each pass tap solves one word, so tapping as many times as the count shows must
                // bring it to 0.
                for (int w = 0; w < words; w++) pass.performClick();
                assertEquals("0", left.getText().toString());
            }
            // Destroying the game before the next dictionary keeps only one relay game alive at a
            // time.
            relay.pause().stop().destroy();
        }
    }
}
