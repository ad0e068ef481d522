/*
 * Plays the proverb quiz from an offline home screen. A proverb is shown as words separated by two
 * spaces, and each hidden word shows only its initial consonants. The player fills in words from a
 * 24-key syllable grid and presses enter. The tests drive the grid and keys through the static
 * helpers below. They read progress from AppSettings' sokdam address and lives from the life
 * image's resource id, and they advance the paused main looper by hand, because the next proverb
 * only loads 1.5 s after a cleared one. Exit_Activity results are built and handed back manually
 * with answer().
 */
package com.zalrotro.korea.sokdam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotro.korea.AppRunner;
import com.zalrotro.korea.activity.Exit_Activity;
import com.zalrotro.korea.activity.SokdamQuiz_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The proverb quiz, opened from the home screen (device offline). */
@RunWith(RobolectricTestRunner.class)
public class SokdamQuizTest {
    /**
     * The first proverb, word by word. Q0_INITIALS holds the same words as initial consonants,
     * index for index.
     */
    private static final String[] Q0 = {"가는", "말이", "고와야", "오는", "말이", "곱다"};
    private static final String[] Q0_INITIALS = {"ㄱㄴ", "ㅁㅇ", "ㄱㅇㅇ", "ㅇㄴ", "ㅁㅇ", "ㄱㄷ"};
    private static final String Q0_MEANING = "내가 남에게 좋게 말하고 행동해야 남도 나에게 좋게 대한다는 말.";

    /** The app's settings store is a static that outlives a test: give it this test's fresh settings. */
    @Before
    public void freshSettings() {
        AppRunner.goOffline();
    }

    @Test(timeout = 120000)
    public void solvesAProverbWordByWordFromTheHomeScreen() throws Exception {
        SokdamQuiz_Activity quiz = open(AppRunner.startToHome());
        // Each word is either shown in full or as its initials.
        String[] shown = shown(quiz);
        int revealed = 0;
        for (int i = 0; i < Q0.length; i++) {
            assertTrue(shown[i], shown[i].equals(Q0_INITIALS[i]) || shown[i].equals(Q0[i]));
            if (shown[i].equals(Q0[i])) revealed++;
        }
        // Exactly two words start revealed, and the sixth is one of them.
        assertEquals("a six-word proverb starts with two words shown, the last one among them", 2, revealed);
        assertEquals("곱다", shown[5]);
        List<String> keys = new ArrayList<>();
        GridView grid = quiz.findViewById(R.id.g_gv_puzzle);
        // Collects the 24 key labels. Removing each syllable of the proverb once proves the grid
        // holds every syllable, including repeats such as the two 말.
        for (int k = 0; k < grid.getChildCount(); k++) keys.add(((Button) grid.getChildAt(k)).getText().toString());
        assertEquals(24, keys.size());
        for (char c : String.join("", Q0).toCharArray()) assertTrue(keys.remove(String.valueOf(c)));

        for (int i = 0; i < Q0.length; i++) {
            // Skips words already shown and enters each hidden one in order, checking it appears
            // in place.
            if (shown(quiz)[i].equals(Q0[i])) continue;
            enter(quiz, Q0[i]);
            assertEquals(Q0[i], shown(quiz)[i]);
        }
        assertEquals(Q0_MEANING, text(quiz, R.id.text_word));
        assertEquals(R.drawable.word_true, image(quiz, R.id.answercheck));
        // After the meaning and word_true are shown, 1.5 s of game time moves the saved address to
        // 1 and loads the next proverb, with the meaning cleared.
        idleFor(1500);
        assertEquals("the next proverb follows after 1.5 s", 1, AppSettings.getSokdamAddress());
        assertEquals("듣는다", shown(quiz)[5]);
        assertEquals("", text(quiz, R.id.text_word));
    }

    @Test(timeout = 120000)
    public void wrongEntriesAndPassesCostLivesAndTheThirdOpensTheExitDialog() throws Exception {
        SokdamQuiz_Activity quiz = open(AppRunner.startToHome());
        // The wrong entry costs a life (life_02), shows word_false and is left in the input until
        // clear is pressed.
        enter(quiz, "곱다"); // already shown, so it counts as wrong
        assertEquals(R.drawable.n_img_common_life_02, image(quiz, R.id.g_iv_keyboard_out_count));
        assertEquals(R.drawable.word_false, image(quiz, R.id.answercheck));
        assertEquals("곱다", text(quiz, R.id.g_tv_keyboard_input));
        click(quiz, R.id.g_ib_keyboard_key_clear);
        // All syllables at once, with no spaces, solve every word in one enter.
        enter(quiz, String.join("", Q0));
        assertEquals("가는 말이 고와야 오는 말이 곱다", text(quiz, R.id.text_quiz));
        assertEquals(Q0_MEANING, text(quiz, R.id.text_word));
        idleFor(1500);

        // A pass costs a life and moves on to proverb 2.
        click(quiz, R.id.g_ib_keyboard_key_pass);
        assertEquals(R.drawable.n_img_common_life_03, image(quiz, R.id.g_iv_keyboard_out_count));
        assertEquals(2, AppSettings.getSokdamAddress());
        // The third lost life opens the exit dialog for a result.
        enter(quiz, "간다");
        assertEquals(R.drawable.n_img_common_life_04, image(quiz, R.id.g_iv_keyboard_out_count));
        IntentForResult dialog = shadowOf(quiz).getNextStartedActivityForResult();
        assertEquals(Exit_Activity.class.getName(), dialog.intent.getComponent().getClassName());
        // OK trades one point (10 to 9) for full lives and reloads the same question, with an
        // empty input.
        answer(quiz, dialog, R.id.ib_ok);
        assertEquals("OK gives the lives back", R.drawable.n_img_common_life_01, image(quiz, R.id.g_iv_keyboard_out_count));
        assertEquals("for a point", "9", text(quiz, R.id.point_num));
        assertEquals(9, RelayPointStore.getRelayPoint());
        assertEquals("and reloads the question", 2, AppSettings.getSokdamAddress());
        assertEquals("간다", shown(quiz)[5]);
        assertEquals("", text(quiz, R.id.g_tv_keyboard_input));

        // Three passes use up the restored lives, and cancel in the dialog this time leaves the
        // quiz.
        for (int i = 0; i < 3; i++) click(quiz, R.id.g_ib_keyboard_key_pass);
        dialog = shadowOf(quiz).getNextStartedActivityForResult();
        assertEquals(Exit_Activity.class.getName(), dialog.intent.getComponent().getClassName());
        answer(quiz, dialog, R.id.ib_cancel);
        assertTrue("cancel leaves the quiz", quiz.isFinishing());
    }

    @Test(timeout = 120000)
    public void hintsShowTheMeaningThenRevealWordsForAPointEach() throws Exception {
        Start_Activity home = AppRunner.startToHome();
        // Two points pay for exactly two hints; the third press has none left.
        RelayPointStore.setRelayPoint(2);
        SokdamQuiz_Activity quiz = open(home);
        String before = text(quiz, R.id.text_quiz);
        int firstHidden = 0;
        while (shown(quiz)[firstHidden].equals(Q0[firstHidden])) firstHidden++;

        // The first hint shows the meaning and costs a point, but reveals no word.
        click(quiz, R.id.g_ib_keyboard_key_hint);
        assertEquals(Q0_MEANING, text(quiz, R.id.text_word));
        assertEquals(before, text(quiz, R.id.text_quiz));
        assertEquals("1", text(quiz, R.id.point_num));
        // The second hint reveals the first hidden word for another point.
        click(quiz, R.id.g_ib_keyboard_key_hint);
        assertEquals(Q0[firstHidden], shown(quiz)[firstHidden]);
        assertEquals("0", text(quiz, R.id.point_num));
        String after = text(quiz, R.id.text_quiz);
        // At zero points, the hint changes nothing.
        click(quiz, R.id.g_ib_keyboard_key_hint);
        assertEquals("no point, no hint", after, text(quiz, R.id.text_quiz));
        assertEquals(0, RelayPointStore.getRelayPoint());
    }

    @Test(timeout = 120000)
    public void continueResumesAtTheKeptQuestionAndEachQuestionStartsAfresh() throws Exception {
        Start_Activity home = AppRunner.startToHome();
        // With address 4 kept, opening continues there, on a four-word proverb shown as level 2.
        AppSettings.setSokdamAddress(4); // kept by an earlier game; "continue" is the default mode
        SokdamQuiz_Activity quiz = open(home);
        String[] q4 = {"소", "잃고", "외양간", "고친다"};
        assertEquals(4, shown(quiz).length);
        assertEquals("2", text(quiz, R.id.currentlevel));
        // Solves exactly two hidden words, then passes. The next proverb must start from scratch.
        for (int i = 0, solved = 0; solved < 2; i++) {
            if (shown(quiz)[i].equals(q4[i])) continue;
            enter(quiz, q4[i]);
            solved++;
        }
        click(quiz, R.id.g_ib_keyboard_key_pass);

        // a three-word proverb: nothing shown, and what was solved before the pass does not count
        assertEquals("ㅇㅅㅇㄷ  ㄴㅁㅇㅅ  ㄸㅇㅈㄷ", text(quiz, R.id.text_quiz));
        enter(quiz, "원숭이도");
        // The first hint shows the meaning and the second reveals the next word, costing two
        // points: 10 becomes 8.
        click(quiz, R.id.g_ib_keyboard_key_hint);
        click(quiz, R.id.g_ib_keyboard_key_hint);
        assertEquals("원숭이도  나무에서  ㄸㅇㅈㄷ", text(quiz, R.id.text_quiz));
        assertEquals("8", text(quiz, R.id.point_num));
        enter(quiz, "떨어진다");
        assertEquals("아무리 익숙하고 잘하는 사람도 실수할 때가 있다는 말.", text(quiz, R.id.text_word));
        // Solving the last word and waiting 1.5 s keeps address 6.
        idleFor(1500);
        assertEquals(6, AppSettings.getSokdamAddress());
        // Back leaves without a dialog.
        quiz.onBackPressed();
        assertTrue(quiz.isFinishing());

        quiz = open(home);
        assertEquals("the game resumes at the kept question", 4, shown(quiz).length);
        // The next open resumes at the kept address: a four-word proverb whose first word is 벼는 or
        // its initials.
        assertTrue(text(quiz, R.id.text_quiz), text(quiz, R.id.text_quiz).matches("(ㅂㄴ|벼는)  .*"));
        // In new-game mode, the quiz restarts at address 0 with the first proverb.
        AppSettings.setRelayStart(0); // the settings' "new game" mode
        quiz = open(home);
        assertEquals(0, AppSettings.getSokdamAddress());
        assertEquals("곱다", shown(quiz)[5]);
    }

    /** Solving past the last shipped proverb wraps to the first one, never to an empty one. */
    @Test(timeout = 120000)
    public void solvingPastTheLastShippedProverbWrapsToTheFirst() throws Exception {
        Start_Activity home = AppRunner.startToHome();
        // Address 35 is two solves away from the wrap, per the loop bound below.
        AppSettings.setSokdamAddress(35);
        SokdamQuiz_Activity quiz = open(home);
        String[] last = {"무소식이", "희소식"};
        String wrap = quiz.getString(R.string.study_bookmarks_msg_1);
        // Loops until the latest toast's custom view shows the wrap message. Each pass solves the
        // proverb and waits for the next one to load.
        for (int solved = 0; !wrap.equals(text(ShadowToast.getLatestToast().getView(), R.id.zalrotro_toast)); solved++) {
            assertTrue("the quiz wraps within two questions", solved < 2);
            assertEquals("the last shipped proverb, never an empty one", "ㅁㅅㅅㅇ  ㅎㅅㅅ", text(quiz, R.id.text_quiz));
            for (String word : last) enter(quiz, word);
            idleFor(1500);
        }
        assertEquals("the first proverb again", Q0[5], shown(quiz)[5]);
    }

    /** A pass or an enter in the 1.5 s after a cleared round does nothing. */
    @Test(timeout = 120000)
    public void passAndEnterWaitForTheNextProverbAfterAClearedRound() throws Exception {
        // Solves the whole proverb, then presses pass and enter during the 1.5 s delay. Neither
        // costs a life or moves the address.
        SokdamQuiz_Activity quiz = open(AppRunner.startToHome());
        enter(quiz, String.join("", Q0));
        click(quiz, R.id.g_ib_keyboard_key_pass);
        click(quiz, R.id.g_ib_keyboard_key_enter);
        assertEquals("no life lost", R.drawable.n_img_common_life_01, image(quiz, R.id.g_iv_keyboard_out_count));
        assertEquals(0, AppSettings.getSokdamAddress());
        idleFor(1500);
        assertEquals("the next proverb, none skipped", 1, AppSettings.getSokdamAddress());
        assertEquals("듣는다", shown(quiz)[5]);
    }

    /** Each sound releases the player before it, and leaving releases the last one. */
    @Test(timeout = 120000)
    public void keySoundsReleaseTheirPlayers() throws Exception {
        Start_Activity home = AppRunner.startToHome();
        AppSettings.setUseSound(true);
        List<ShadowMediaPlayer> players = AppRunner.mediaPlayers();
        // Opens the quiz directly, without the open() helper, so the controller is kept for
        // driving the lifecycle below.
        home.findViewById(R.id.tb_settings_sokdam).performClick();
        ActivityController<SokdamQuiz_Activity> quiz = Robolectric.buildActivity(SokdamQuiz_Activity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        GridView grid = quiz.get().findViewById(R.id.g_gv_puzzle);
        for (int k = 0; k < 2; k++) {
            // Two key presses, each followed by 200 ms so its sound can start. Three players are
            // created in all.
            grid.getChildAt(k).performClick();
            idleFor(200);
        }
        // Running the full pause, stop and destroy sequence is what releases the last player.
        quiz.pause().stop().destroy();
        assertEquals(3, players.size());
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    /**
     * Taps the home screen's proverb button, checks that the started intent targets the quiz, and
     * builds the quiz from it. idleFor(0) then runs its queued startup work.
     */
    private static SokdamQuiz_Activity open(Start_Activity home) {
        home.findViewById(R.id.tb_settings_sokdam).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SokdamQuiz_Activity.class.getName(), intent.getComponent().getClassName());
        SokdamQuiz_Activity quiz = Robolectric.buildActivity(SokdamQuiz_Activity.class, intent).setup().get();
        idleFor(0);
        return quiz;
    }

    /** Presses the grid keys for the syllables, then enter. */
    private static void enter(Activity quiz, String syllables) {
        GridView grid = quiz.findViewById(R.id.g_gv_puzzle);
        // Marks keys already pressed during this entry, so a repeated syllable presses a second
        // key with the same label and not the same one twice.
        boolean[] used = new boolean[grid.getChildCount()];
        for (char c : syllables.toCharArray()) {
            for (int k = 0; k < used.length; k++) {
                Button key = (Button) grid.getChildAt(k);
                if (!used[k] && key.getText().toString().equals(String.valueOf(c))) {
                    used[k] = true;
                    key.performClick();
                    break;
                }
            }
        }
        click(quiz, R.id.g_ib_keyboard_key_enter);
    }

    /** Builds the exit dialog, presses a button and hands its result back to the quiz. */
    private static void answer(Activity quiz, IntentForResult dialog, int button) {
        // The dialog must carry the quiz's own exit message. Its result is then passed back with
        // the intent the quiz used to start it.
        Activity exit = Robolectric.buildActivity(Exit_Activity.class, dialog.intent).setup().get();
        assertEquals(exit.getString(R.string.sokdam_exit_msg), text(exit, R.id.tv_exit_msg));
        exit.findViewById(button).performClick();
        assertTrue(exit.isFinishing());
        shadowOf(quiz).receiveResult(dialog.intent, shadowOf(exit).getResultCode(), shadowOf(exit).getResultIntent());
        idleFor(0);
    }

    private static String[] shown(Activity quiz) {
        // Words in the quiz text are separated by two spaces, so splitting on that gives one entry
        // per word.
        return text(quiz, R.id.text_quiz).split("  ");
    }

    private static String text(Activity a, int id) {
        // Looks up through the window's decor view, so the same lookup works for activities and
        // for a toast's custom view.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int image(Activity a, int id) {
        // Unlike the relay test's helper, this reads only the drawable, never the background.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs any work the click posted before the caller checks.
        idleFor(0);
    }

    private static void idleFor(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that has come
        // due. A value of 0 runs only what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
