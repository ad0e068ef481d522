/*
 * Robolectric tests that play the initial-consonant quiz on the shipped word data. Each test opens
 * the quiz from the home screen with a chosen saved stage and coin count, answers by tapping
 * syllable keys, and reads back the consonant cells, the grid cells' backgrounds, toasts, and the
 * stored stage and coins. Every tap is followed by three seconds of looper time, enough for the
 * answer mark and the move to the next question or stage. A miss is made by typing the answer
 * reversed, which uses the same keys but forms another word.
 */
package com.zalrotro.korea.choseng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotro.korea.AppRunner;
import com.zalrotro.korea.activity.Choseng_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;
import com.zalrotro.korea.util.WordDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.Normalizer;
import java.time.Duration;

/** The initial-consonant quiz, opened from the home screen, played on the shipped word data. */
@RunWith(RobolectricTestRunner.class)
public class ChosengQuizTest {
    /**
     * Expected answers of stages 0, 1 and 4, in the order they are asked.
     */
    private static final String[] STAGE0 = {"위로", "행복", "가구", "사자", "음식"};
    private static final String[] STAGE1 = {"도자기", "일주일", "이야기", "등산", "의자"};
    private static final String[] STAGE4 = {"사다리", "자연", "이쑤시개", "포도", "공룡"};
    /**
     * The four consonant cells, one per syllable; cells past the word's length are hidden.
     */
    private static final int[] CELLS = {R.id.keyboard0, R.id.keyboard1, R.id.keyboard2, R.id.keyboard3};
    /**
     * The fourteen syllable keys that type searches for each syllable.
     */
    private static final int[] KEYS = {R.id.g_ib_keyboard_key_0, R.id.g_ib_keyboard_key_1,
            R.id.g_ib_keyboard_key_2, R.id.g_ib_keyboard_key_3, R.id.g_ib_keyboard_key_4,
            R.id.g_ib_keyboard_key_5, R.id.g_ib_keyboard_key_6, R.id.g_ib_keyboard_key_7,
            R.id.g_ib_keyboard_key_8, R.id.g_ib_keyboard_key_9, R.id.g_ib_keyboard_key_10,
            R.id.g_ib_keyboard_key_11, R.id.g_ib_keyboard_key_12, R.id.g_ib_keyboard_key_13};

    /**
     * The quiz under test, set by open and read by every helper.
     */
    private Choseng_Activity quiz;

    /**
     * The app's preference store is made once per JVM, while Robolectric makes a new application
     * (and files dir) for every test: point the store at this test's preferences, a fresh install.
     */
    /** Opens the quiz from the home screen with the given saved stage and coins. */
    private void open(int stage, int coins) throws InterruptedException {
        // The stage and coins are stored after the home screen is up and before the quiz opens, so
        // the quiz starts from them; one second of idling lets its grid and first screen appear.
        AppRunner.goOffline();
        Start_Activity home = AppRunner.startToHome();
        AppSettings.setChosengStage(stage);
        RelayPointStore.setRelayPoint(coins);
        home.findViewById(R.id.tb_settings_relay_first).performClick();
        quiz = Robolectric.buildActivity(Choseng_Activity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        idle(1000);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        quiz.findViewById(id).performClick();
        // Three seconds covers the mark and the delayed move on after an answer, a hint or a
        // restart.
        idle(3000);
    }

    private String toast() {
        // Reads the text of the latest custom toast through its zalrotro_toast view.
        View v = ShadowToast.getLatestToast().getView();
        return ((TextView) v.findViewById(R.id.zalrotro_toast)).getText().toString();
    }

    private String cells(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(text(CELLS[i]));
        return s.toString();
    }

    private int cellBackground(int stage) {
        GridView grid = quiz.findViewById(R.id.gridview1);
        // A grid cell's state is told by the drawable resource it was created from, such as
        // null_target for the current stage or null_key for a locked one.
        return shadowOf(grid.getChildAt(stage).getBackground()).getCreatedFromResId();
    }

    private void tapStage(int stage) {
        GridView grid = quiz.findViewById(R.id.gridview1);
        // performItemClick with a freshly built row view reaches the grid's listener without a
        // layout pass.
        grid.performItemClick(grid.getAdapter().getView(stage, null, grid), stage, stage);
        idle(100);
    }

    /** Taps, for each syllable, a free key showing it; fails if none does. */
    private void type(String word) {
        for (char c : word.toCharArray()) {
            int key = -1;
            for (int k : KEYS) {
                // Only clickable keys count, and where several match, the last one in KEYS order
                // wins.
                if (text(k).equals(String.valueOf(c)) && quiz.findViewById(k).isClickable()) key = k;
            }
            assertTrue("a key holds " + c, key != -1);
            click(key);
        }
    }

    private void answer(String word) {
        type(word);
        click(R.id.g_ib_ok);
    }

    private void miss(String word) {
        // Reversing gives a wrong answer from the same syllables, as 위로 becomes 로위; a word that
        // reads the same reversed would not miss.
        answer(new StringBuilder(word).reverse().toString());
    }

    private int markImage() {
        // The mark's drawable resource tells word_true from word_false.
        ImageView mark = quiz.findViewById(R.id.answercheck);
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    private String string(int id) {
        return quiz.getString(id);
    }

    @Test(timeout = 120000)
    public void clearsStageZeroFromTheHomeScreen() throws Exception {
        open(0, 10);
        // Stage 0 is the current target and stage 1 is still locked.
        assertEquals(R.drawable.null_target, cellBackground(0));
        assertEquals(R.drawable.null_key, cellBackground(1));

        // Starting the current stage costs one coin, 10 becoming 9, with a toast saying so.
        click(R.id.g_ib_ok);
        assertEquals("9", text(R.id.currentcoin));
        assertEquals(string(R.string.useonecoin), toast());
        TextView input = quiz.findViewById(R.id.g_tv_keyboard_input);
        for (int q = 0; q < 5; q++) {
            String word = STAGE0[q];
            assertEquals("(문제 " + (q + 1) + ")", text(R.id.testNum));
            for (int i = 0; i < word.length(); i++) {
                // Each cell shows a compatibility jamo; NFKD turns ㅇ into the leading jamo U+110B,
                // the same character NFD puts first in 위, so the two compare equal.
                String initial = Normalizer.normalize(text(CELLS[i]), Normalizer.Form.NFKD);
                assertEquals(Normalizer.normalize(word.substring(i, i + 1), Normalizer.Form.NFD)
                        .substring(0, 1), initial);
            }
            // The cell after the last syllable is hidden, so a two-syllable word shows exactly two
            // cells.
            assertEquals(View.GONE, quiz.findViewById(CELLS[word.length()]).getVisibility());
            String hint = input.getHint().toString();
            assertTrue(hint, hint.contains("(   )") && !hint.contains(word));

            // A right answer shows word_true and replaces the input with the definition line,
            // which starts with the word and a colon.
            type(word);
            assertEquals(word, input.getText().toString());
            quiz.findViewById(R.id.g_ib_ok).performClick();
            assertEquals(R.drawable.word_true, markImage());
            assertTrue(input.getText().toString().trim().startsWith(word + " :"));
            idle(3000);
        }
        // Clearing all five raises the saved stage to 1 without spending another coin, shows
        // stage_up and the start panel, and makes stage 1 the new target.
        assertEquals(1, AppSettings.getChosengStage());
        assertEquals(9, RelayPointStore.getRelayPoint());
        assertEquals(string(R.string.stage_up), toast());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.frame2).getVisibility());
        assertEquals("1", text(R.id.currentlevel));
        assertEquals(R.drawable.null_target, cellBackground(1));
    }

    @Test(timeout = 120000)
    public void olderStageReplaysFreeAndAMissOffersARestart() throws Exception {
        open(1, 10);
        // Stage 0 is already cleared, so tapping it selects it for replay and its cell shows
        // null_click.
        tapStage(0);
        assertEquals(R.drawable.null_click, cellBackground(0));
        // Replaying an older stage costs nothing, so the coins stay at 10.
        click(R.id.g_ib_ok);
        assertEquals("10", text(R.id.currentcoin));
        assertEquals("ㅇㄹ", cells(2));

        miss(STAGE0[0]);
        assertEquals(R.drawable.word_false, markImage());
        for (int q = 1; q < 5; q++) answer(STAGE0[q]);
        // One miss on an older stage ends it with the retry message, the OK button hidden and the
        // small button bar shown.
        assertEquals(string(R.string.oldstage_retry), text(R.id.g_tv_keyboard_input).trim());
        assertEquals(View.GONE, quiz.findViewById(R.id.g_ib_ok).getVisibility());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.mini_button).getVisibility());

        // Restart replays the same stage from question 1.
        click(R.id.ib_restart);
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.g_ib_ok).getVisibility());
        assertEquals("(문제 1)", text(R.id.testNum));
        assertEquals("ㅇㄹ", cells(2));
        // A clean replay goes straight on to the next stage, still without spending a coin.
        for (String word : STAGE0) answer(word);
        // The next stage shown is 1, whose first word 도자기 gives ㄷㅈㄱ, and the saved stage stays 1.
        assertEquals("1", text(R.id.currentlevel));
        assertEquals("ㄷㅈㄱ", cells(3));
        assertEquals(10, RelayPointStore.getRelayPoint());
        assertEquals(1, AppSettings.getChosengStage());
    }

    @Test(timeout = 120000)
    public void hintsCostACoinEachAndStopAtTwo() throws Exception {
        // Four coins: starting takes one, leaving 3, and each hint takes one more.
        open(4, 4);
        click(R.id.g_ib_ok);
        assertEquals("ㅅㄷㄹ", cells(3));
        // The first hint reveals the first syllable of 사다리, and the coins drop to 2.
        click(R.id.g_ib_keyboard_key_hint);
        assertEquals("사ㄷㄹ", cells(3));
        assertEquals("2", text(R.id.currentcoin));
        // A three-syllable word allows one hint: the second tap answers cannotviewhint and the
        // third maxviewhint, neither costing a coin.
        click(R.id.g_ib_keyboard_key_hint);
        assertEquals(string(R.string.cannotviewhint), toast());
        click(R.id.g_ib_keyboard_key_hint);
        assertEquals(string(R.string.maxviewhint), toast());
        assertEquals("사ㄷㄹ", cells(3));
        assertEquals(2, RelayPointStore.getRelayPoint());
        answer(STAGE4[0]);
        answer(STAGE4[1]);

        // On the four-syllable 이쑤시개 two hints fit; they reveal 이 and then 시, taking the coins from
        // 2 to 0.
        click(R.id.g_ib_keyboard_key_hint);
        assertEquals("이ㅆㅅㄱ", cells(4));
        click(R.id.g_ib_keyboard_key_hint);
        assertEquals("이ㅆ시ㄱ", cells(4));
        assertEquals(0, RelayPointStore.getRelayPoint());
        // Another hint with no coins left only shows useupmsg.
        click(R.id.g_ib_keyboard_key_hint);
        assertEquals(string(R.string.useupmsg), toast());
        assertEquals("0", text(R.id.currentcoin));

        // A miss on the current stage ends it with stage_retry; finish then closes the quiz and
        // leaves the saved stage at 4.
        miss(STAGE4[2]);
        answer(STAGE4[3]);
        answer(STAGE4[4]);
        assertEquals(string(R.string.stage_retry), text(R.id.g_tv_keyboard_input).trim());
        click(R.id.ib_finish);
        assertTrue(quiz.isFinishing());
        assertEquals(4, AppSettings.getChosengStage());
    }

    @Test(timeout = 120000)
    public void lockedStagesAndRunningOutOfCoins() throws Exception {
        // With no coins stored, the counter reads 1 on opening, and starting stage 1 brings the
        // stored coins to 0.
        open(1, 0);
        assertEquals("1", text(R.id.currentcoin));
        // The cleared stage 0 shows null_1, stage 1 is the target and stage 2 is locked.
        assertEquals(R.drawable.null_1, cellBackground(0));
        assertEquals(R.drawable.null_target, cellBackground(1));
        assertEquals(R.drawable.null_key, cellBackground(2));
        // Tapping a locked stage gives stage_wrong and leaves its cell locked.
        tapStage(3);
        assertEquals(string(R.string.stage_wrong), toast());
        assertEquals(R.drawable.null_key, cellBackground(3));

        click(R.id.g_ib_ok);
        assertEquals("1", text(R.id.currentlevel));
        assertEquals("ㄷㅈㄱ", cells(3));
        assertEquals(0, RelayPointStore.getRelayPoint());
        // Five misses end stage 1 with stage_retry.
        for (String word : STAGE1) miss(word);
        assertEquals(string(R.string.stage_retry), text(R.id.g_tv_keyboard_input).trim());

        // Without coins, restart shows usepointover and returns to the start panel, and OK there
        // shows useupstartmsg while the quiz stays open.
        click(R.id.ib_restart);
        assertEquals(string(R.string.usepointover), toast());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.frame2).getVisibility());
        click(R.id.g_ib_ok);
        assertEquals(string(R.string.useupstartmsg), toast());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.frame2).getVisibility());
        assertFalse(quiz.isFinishing());
    }

    /** The grid's later stages have their words, up to the last one, 499. */
    @Test(timeout = 120000)
    public void theLastStagesPlayFromTheGrid() throws Exception {
        open(499, 10);
        // Each stage's five words come from the seed table at stage * 5 + q, plus one for the
        // relay word index, so stage 80's first word is readRelayWord(seeds[400] + 1).
        int[] seeds = WordDataHelper.loadIndexTable(5);
        // Stage 499 is played first, then the older stage 80 is replayed from the grid.
        for (int stage : new int[]{499, 80}) {
            tapStage(stage);
            click(R.id.g_ib_ok);
            assertEquals(String.valueOf(stage), text(R.id.currentlevel));
            for (int q = 0; q < 5; q++) answer(WordDataHelper.readRelayWord(seeds[stage * 5 + q] + 1));
            // Clearing 499, the last stage, shows stage_last and the start panel instead of moving
            // on.
            if (stage == 499) {
                assertEquals(string(R.string.stage_last), toast());
                assertEquals(View.VISIBLE, quiz.findViewById(R.id.frame2).getVisibility());
            }
        }
        assertEquals("a clean replay goes on to the next stage", "81", text(R.id.currentlevel));
        // Replaying stage 80 does not lower the saved stage from 499.
        assertEquals(499, AppSettings.getChosengStage());
    }
}
