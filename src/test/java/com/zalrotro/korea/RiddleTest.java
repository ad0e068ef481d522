/*
 * Plays the riddle screen from a home screen that @Before reaches by an offline start. open() taps
 * the riddle button and builds Riddle_Activity from the intent it started, and press() finds a
 * free key by its syllable. The tests read the question line, the answer cells, the score, the
 * check mark and the toasts, and idle two seconds wherever the screen moves on to the next riddle.
 */
package com.zalrotro.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotro.korea.activity.Riddle_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The riddles (riddle.dat) play from the home screen's riddle button. */
@RunWith(RobolectricTestRunner.class)
public class RiddleTest {
    private static final String FIRST = "때리면 살고 안 때리면 죽는 것은?"; // record 1, answer 팽이
    private static final String SECOND = "깎으면 깎을수록 커지는 것은?"; // record 2, answer 구멍
    private static final String LAST = "눈이 녹으면 무엇이 될까?"; // record 38, answer 봄
    /**
     * Answer cells: the two-syllable answers used here fill cells 0 and 1, and cell 2 stays
     * hidden.
     */
    private static final int[] CELLS = {R.id.keyboard0, R.id.keyboard1, R.id.keyboard2};

    private Start_Activity home;

    @Before
    public void startToHome() throws Exception {
        AppRunner.goOffline();
        home = AppRunner.startToHome();
    }

    /** Clicks the home screen's riddle button and opens the screen it starts. */
    private Riddle_Activity open() {
        home.findViewById(R.id.tb_riddle).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Riddle_Activity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Riddle_Activity.class, started).setup().get();
    }

    private static String text(Riddle_Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String cells(Riddle_Activity a) {
        // Only the first two cells are read, which covers the two-syllable answers used here.
        return text(a, CELLS[0]) + text(a, CELLS[1]);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static final int[] KEYS = {R.id.g_ib_keyboard_key_0, R.id.g_ib_keyboard_key_1,
            R.id.g_ib_keyboard_key_2, R.id.g_ib_keyboard_key_3, R.id.g_ib_keyboard_key_4,
            R.id.g_ib_keyboard_key_5, R.id.g_ib_keyboard_key_6, R.id.g_ib_keyboard_key_7,
            R.id.g_ib_keyboard_key_8, R.id.g_ib_keyboard_key_9, R.id.g_ib_keyboard_key_10,
            R.id.g_ib_keyboard_key_11, R.id.g_ib_keyboard_key_12, R.id.g_ib_keyboard_key_13};

    /** Presses a free key showing {@code syllable}, or (wrong == true) one not in it. */
    private static void press(Riddle_Activity a, String syllable, boolean wrong) {
        for (int id : KEYS) {
            TextView key = a.findViewById(id);
            String s = key.getText().toString();
            // A clickable key counts as free. A blank key is never picked as wrong, because every
            // string contains the empty string.
            if (key.isClickable() && (wrong ? !syllable.contains(s) : syllable.equals(s))) {
                key.performClick();
                return;
            }
        }
        throw new AssertionError("no free key for " + syllable);
    }

    private static int mark(Riddle_Activity a) {
        ImageView check = a.findViewById(R.id.answercheck);
        // The mark is identified by the resource id its drawable was created from.
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    private static String lastToast() {
        // Throws if no toast has been shown yet.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.zalrotro_toast))
                .getText().toString();
    }

    @Test(timeout = 120000)
    public void answersOneRiddleRightAndOneWrong() {
        // Sound is turned on and recording starts before open, so every player the riddle screen
        // makes is listed.
        AppSettings.setUseSound(true);
        List<ShadowMediaPlayer> players = AppRunner.mediaPlayers();
        Riddle_Activity a = open();
        // The question is followed by four spaces and the fourth riddle_type entry in brackets.
        assertTrue(text(a, R.id.g_tv_keyboard_input).contains(FIRST + "    ["
                + a.getResources().getStringArray(R.array.riddle_type)[3] + "]"));
        assertEquals("0", text(a, R.id.score));
        // Two cells are visible for a two-syllable answer, and the third is gone.
        assertEquals(View.VISIBLE, a.findViewById(CELLS[1]).getVisibility());
        assertEquals(View.GONE, a.findViewById(CELLS[2]).getVisibility());

        press(a, "팽", false);
        press(a, "이", false);
        // Filling both cells with 팽 and 이 answers the first riddle: the right mark and score 1,
        // then after two seconds the second riddle with empty cells and address 1 stored.
        assertEquals(R.drawable.word_true, mark(a));
        assertEquals("1", text(a, R.id.score));
        idle();
        assertTrue(text(a, R.id.g_tv_keyboard_input).contains(SECOND));
        assertEquals("", cells(a));
        assertEquals(1, AppSettings.getRiddleGameAddr());

        // back takes the last syllable off and frees its key
        press(a, "구멍", true);
        // The wrong syllable is kept, so the same key can be found again once back has freed it.
        String typed = text(a, CELLS[0]);
        a.findViewById(R.id.g_ib_keyboard_key_back).performClick();
        assertEquals("", cells(a));
        press(a, typed, false);
        // Two wrong syllables fill both cells and give the wrong mark.
        press(a, "구멍", true);
        assertEquals(R.drawable.word_false, mark(a));
        assertEquals("the wrong-answer sound releases the player before it", 2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // A wrong answer empties the cells and frees every key; after two seconds the riddle and
        // the score are unchanged.
        assertEquals("", cells(a));
        for (int id : KEYS) assertTrue(a.findViewById(id).isClickable());
        idle();
        assertTrue(text(a, R.id.g_tv_keyboard_input).contains(SECOND));
        assertEquals("1", text(a, R.id.score));
    }

    @Test(timeout = 120000)
    public void hintCostsOnePointRevealTwoAndBothAreRefusedWithoutPoints() {
        // Three points pay for one hint (1) and one reveal (2), leaving 0.
        RelayPointStore.setRelayPoint(3);
        Riddle_Activity a = open();
        a.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        // The hint shows the initial consonants of the answer 팽이.
        assertEquals("ㅍㅇ", cells(a));
        a.findViewById(R.id.g_ib_keyboard_key_hint).performClick(); // paid once per riddle
        // g_ib_hint shows the remaining points: 3 - 1 = 2.
        assertEquals("2", text(a, R.id.g_ib_hint));
        assertEquals(2, RelayPointStore.getRelayPoint());
        // Two syllables not in the answer make a wrong guess.
        press(a, "팽이", true);
        press(a, "팽이", true);
        assertEquals("ㅍㅇ", cells(a)); // a wrong guess keeps the paid hint

        // Clear reveals the answer for two points, toasts usetwopoint and moves on to the second
        // riddle.
        a.findViewById(R.id.g_ib_keyboard_key_clear).performClick();
        assertEquals("팽이", cells(a));
        assertEquals(a.getString(R.string.usetwopoint), lastToast());
        assertEquals(0, RelayPointStore.getRelayPoint());
        idle();
        assertTrue(text(a, R.id.g_tv_keyboard_input).contains(SECOND));

        // With 0 points, clear shows nothing and the hint is refused with needpause: one new toast
        // for each press.
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.g_ib_keyboard_key_clear).performClick();
        assertEquals("", cells(a));
        a.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.needpause), lastToast());
        assertEquals("a refused hint shows no initials", "", cells(a));
        // The shown points stay 0, and the screen stays on the second riddle.
        assertEquals("0", text(a, R.id.g_ib_hint));
        assertEquals(0, RelayPointStore.getRelayPoint());
        idle();
        assertTrue(text(a, R.id.g_tv_keyboard_input).contains(SECOND));
    }

    @Test(timeout = 120000)
    public void theLastRiddleWrapsToTheFirstAndReopeningKeepsThePosition() {
        // The address is zero-based, so 37 opens record 38, the last one.
        AppSettings.setRiddleGameAddr(37);
        Riddle_Activity a = open();
        assertTrue(text(a, R.id.g_tv_keyboard_input).contains(LAST));
        // Answering the last riddle wraps to the first one.
        press(a, "봄", false);
        idle();
        assertTrue(text(a, R.id.g_tv_keyboard_input).contains(FIRST));
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // Reopening from home keeps that position, and the score shows 38.
        Riddle_Activity again = open();
        assertTrue(text(again, R.id.g_tv_keyboard_input).contains(FIRST));
        assertEquals("38", text(again, R.id.score));
    }

    @Test(timeout = 120000)
    public void restartRunsTheTimerUntilTheKeysGiveWayToRestartAndFinish() {
        // Starts at address 4, where the restart button is shown on opening.
        AppSettings.setRiddleGameAddr(4);
        Riddle_Activity a = open();
        View restart = a.findViewById(R.id.ib_restart);
        assertTrue(restart.isShown());
        restart.performClick();
        // The timer runs out between 99 and 101 seconds of looper time: the keyboard is still
        // shown after 99 s, and after 2 more it is hidden, with OK gone and restart shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(99));
        assertEquals(View.VISIBLE, a.findViewById(R.id.g_ib_keyboard).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.g_ib_keyboard).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.g_ib_ok).getVisibility());
        assertTrue(restart.isShown());

        String question = text(a, R.id.g_tv_keyboard_input);
        // Restart shows the keyboard again on the same question.
        restart.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.g_ib_keyboard).getVisibility());
        assertEquals(question, text(a, R.id.g_tv_keyboard_input));
        // Finish closes the screen.
        a.findViewById(R.id.ib_finish).performClick();
        assertTrue(a.isFinishing());
    }
}
