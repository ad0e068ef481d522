/*
 * Plays the relay zigzag word game end to end from the home screen. The game shows a chain of
 * hidden words, and the player rebuilds each word by tapping syllable cells in a 24-cell grid. The
 * tests read the game's private state (hiddenword, keyboardImgIdx, applyInitialSoundRule) through
 * reflection, so renaming those members breaks them. The fields home, game and opened are shared
 * by the helpers: open() sets home once and replaces game, and follow() records the intent that
 * answer() later hands back. Because the game runs timers, idle(int) advances the main looper's
 * clock in 100 ms steps, and waitFor() polls until a condition holds.
 */
package com.zalrotro.korea.relay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.AppRunner;
import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.activity.*;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;
import com.zalrotro.korea.util.WordDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The relay zigzag game, opened from the home screen's relay button. */
@RunWith(RobolectricTestRunner.class)
public class RelayZigzagTest {
    /**
     * Created once per test by open() or directly, and reused so that reopening the game goes
     * through the same home screen.
     */
    private Start_Activity home;
    /**
     * The game screen currently under test. Every helper reads its views and fields from here.
     */
    private RelayZigzag_Activity game;
    /**
     * The intent of the last screen opened by the game. answer() needs it to route that screen's
     * result back.
     */
    private Intent opened;

    /** Each test gets a new application; the app's settings singleton must read its prefs. */
    @Before
    public void usePrefsOfThisApplication() {
        AppRunner.freshInstall();
    }

    /**
     * Each step moves the main looper's clock 100 ms ahead and sleeps 10 ms of real time, so work
     * running off the main thread can post back. For example, idle(30) is 3 s of game time.
     */
    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 400 steps, about 40 s of game time. The final assertTrue fails the
        // test if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) idle(1);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads a private field of the game by reflection, so the field name must match the activity's
     * declaration exactly.
     */
    private Object field(String name) throws Exception {
        Field f = RelayZigzag_Activity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    /** Clicks the home screen's relay button and waits for the first chain of words. */
    private void open() throws Exception {
        if (home == null) {
            AppRunner.goOffline();
            home = AppRunner.startToHome();
        }
        home.findViewById(R.id.ib_main_relay).performClick();
        Intent intent = AppRunner.awaitStarted(home, RelayZigzag_Activity.class);
        game = Robolectric.buildActivity(RelayZigzag_Activity.class, intent).setup().get();
        // The game fills its list asynchronously, so the helper waits until at least one row
        // exists.
        waitFor(() -> list().getChildCount() > 0);
    }

    private String[] words() throws Exception {
        // hiddenword can hold more slots than the round shows. copyOf cuts it to the adapter's row
        // count, so the words match the visible chain.
        return Arrays.copyOf((String[]) field("hiddenword"), list().getAdapter().getCount());
    }

    /** Taps the first free grid cell whose syllable passes the test. */
    private void tap(Predicate<String> ok) throws Exception {
        GridView grid = game.findViewById(R.id.g_gv_puzzle);
        int[] typed = (int[]) field("keyboardImgIdx");
        // Scans the 24 cells in order. A cell whose keyboardImgIdx entry is 2 counts as already
        // used and is skipped. If no cell passes the test, nothing is tapped.
        for (int p = 0; p < 24; p++) {
            TextView cell = grid.getChildAt(p).findViewById(R.id.charbutton);
            if (typed[p] != 2 && ok.test(cell.getText().toString())) {
                cell.performClick();
                return;
            }
        }
    }

    private void type(String word) throws Exception {
        // Taps one matching free cell per character, so a syllable that occurs twice uses two
        // different cells.
        for (char c : word.toCharArray()) tap(String.valueOf(c)::equals);
    }

    private void click(int id) {
        game.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString().trim();
    }

    private int image(int id) {
        ImageView v = game.findViewById(id);
        // Image views may hold their picture as the drawable or as the background. The resource id
        // of whichever is set identifies the picture.
        return shadowOf(v.getDrawable() != null ? v.getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    private void enterWrong() throws Exception {
        // Clears the input, types the first word, then adds one syllable that turns it into no
        // word of the round, so enter is always a wrong answer rather than a short or correct one.
        click(R.id.g_ib_keyboard_key_clear);
        String w = words()[0];
        java.util.List<String> all = Arrays.asList(words());
        type(w);
        tap(syllable -> !all.contains(w + syllable));
        click(R.id.g_ib_keyboard_key_enter);
    }

    private ListView list() {
        return game.findViewById(R.id.g_lv_relay);
    }

    private String row(int id) {
        // Reads a view in the first visible row, the row of the chain's first word.
        return ((TextView) list().getChildAt(0).findViewById(id)).getText().toString().trim();
    }

    /** Passes every word of the round and waits for the next round's chain, a new one. */
    private void solveRound() throws Exception {
        // Keeps the old adapter, because the game installs a new adapter for each round. Waiting
        // for a different instance detects the next chain.
        Object adapter = list().getAdapter();
        String[] before = words();
        // Presses pass once per word of the round, which ends the round.
        for (int i = before.length; i > 0; i--) click(R.id.g_ib_keyboard_key_pass);
        waitFor(() -> list().getAdapter() != adapter && list().getChildCount() > 0);
        // Checks that the new chain is not simply the old words again.
        assertNotEquals(Arrays.asList(before), Arrays.asList(words()));
    }

    private Activity follow(Class<? extends Activity> cls) throws Exception {
        // Waits until the game starts the given screen, then keeps its intent in opened for
        // answer().
        opened = AppRunner.awaitStarted(game, cls);
        assertNotNull(cls.getSimpleName() + " opens", opened);
        return Robolectric.buildActivity(cls, opened).setup().get();
    }

    /** Presses a button on the screen the game opened and hands its result back to the game. */
    private void answer(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // Delivers the screen's result code and data to the game with the intent the game started
        // it with, as the system would when the screen finishes.
        shadowOf(game).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Lets the game's result handling, which may post work, run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A whole press of the back key, down then up, as the device delivers it. */
    private void back() {
        // The game reacts to a full press, so both ACTION_DOWN and ACTION_UP are sent in order.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            game.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    @Test(timeout = 180000)
    public void playsARoundFromTheHomeScreen() throws Exception {
        open();
        String[] w = words();
        StringBuilder initials = new StringBuilder();
        // Before it is solved, the first row shows the initial consonants of the word, one
        // getJamaStr result per syllable.
        for (char c : w[0].toCharArray()) initials.append(RelayZigzag_Activity.getJamaStr(c));
        assertEquals(initials.toString(), row(R.id.insertitem0));
        assertFalse(row(R.id.sol0).isEmpty());
        ProgressBar bar = game.findViewById(R.id.g_pb_keyboard_limited_time);
        // 30 steps are 3 s of game time, so a bar counting seconds has moved at least 3.
        idle(30);
        assertTrue(bar.getProgress() >= 3);

        // A hint shows the first word as the input's hint text and costs one point: the 10 points
        // become 9, and the hint counter also reads 9.
        click(R.id.g_ib_keyboard_key_hint);
        idle(4);
        assertEquals(w[0], ((TextView) game.findViewById(R.id.g_tv_keyboard_input)).getHint());
        assertEquals("9", text(R.id.g_ib_hintnumber));
        assertEquals(9, RelayPointStore.getRelayPoint());
        assertEquals("10009", WordDataHelper.accessImageCode(0, 1, ""));

        // One wrong entry moves the life image to life_02 and marks the answer with word_false.
        enterWrong();
        idle(2);
        assertEquals(R.drawable.n_img_common_life_02, image(R.id.g_iv_keyboard_out_count));
        assertEquals(R.drawable.word_false, image(R.id.okimg));
        click(R.id.g_ib_keyboard_key_clear);
        // Typing the right word then fills the row with the word, and the solution line begins
        // with the word followed by " :".
        type(w[0]);
        click(R.id.g_ib_keyboard_key_enter);
        idle(1);
        assertEquals(w[0], row(R.id.insertitem0));
        assertTrue(row(R.id.sol0).startsWith(w[0] + " :"));

        // The bar counts elapsed seconds of a 180 s limit. The round's bonus is twice the sum of
        // the seconds left and the number of characters in the first three slots. For example, 170
        // s left and three two-syllable words give (170 + 6) * 2 = 352.
        int secondsLeft = 180 - bar.getProgress();
        String[] slots = (String[]) field("hiddenword");
        int bonus = (secondsLeft + (slots[0] + slots[1] + slots[2]).length()) * 2;
        // Passing the remaining words ends the round, and the score shows exactly that bonus.
        solveRound();
        assertEquals(String.valueOf(bonus), text(R.id.my_score));
    }

    @Test(timeout = 180000)
    public void shortInputIsIgnoredAndTheThirdMissOffersTheRewardOrEndsTheGame() throws Exception {
        open();
        solveRound();
        // A one-syllable entry is ignored: it stays in the input and costs no life.
        type(words()[0].substring(0, 1));
        click(R.id.g_ib_keyboard_key_enter);
        assertEquals(1, text(R.id.g_tv_keyboard_input).length());
        assertEquals(R.drawable.n_img_common_life_01, image(R.id.g_iv_keyboard_out_count));
        // Three wrong entries bring the life image to life_04 and show the reward-ad offer.
        for (int i = 0; i < 3; i++) enterWrong();
        assertEquals(R.drawable.n_img_common_life_04, image(R.id.g_iv_keyboard_out_count));
        assertEquals(View.VISIBLE, game.findViewById(R.id.display_reward_ad).getVisibility());
        String score = text(R.id.my_score);
        // Declining the ad ends the game and opens the ranking screen, which shows the same score.
        click(R.id.ib_adcancel);
        Activity ranking = follow(Ranking_Activity.class);
        assertEquals(score, ((TextView) ranking.findViewById(R.id.tv_game_score)).getText().toString());

        Object adapter = list().getAdapter();
        // Restart from the ranking screen begins a new chain, with a score of 0 and full lives.
        answer(ranking, R.id.ib_restart);
        waitFor(() -> list().getAdapter() != adapter);
        assertEquals("0", text(R.id.my_score));
        assertEquals(R.drawable.n_img_common_life_01, image(R.id.g_iv_keyboard_out_count));
        // The declined ad is gone, so this third miss ends the game at once.
        for (int i = 0; i < 3; i++) enterWrong();
        answer(follow(Ranking_Activity.class), R.id.ib_finish);
        assertTrue(game.isFinishing());
    }

    @Test(timeout = 180000)
    public void aHintCostsAPointDownFromTheFloorOfTwo() throws Exception {
        AppRunner.goOffline();
        home = AppRunner.startToHome();
        // Starts with no points. The hint counter still shows two hints, and the third press has
        // nothing left to use.
        RelayPointStore.setRelayPoint(0);
        AppSettings.setUseSound(true);
        // Collects every media player the app creates from here on, so the hint sounds can be
        // counted.
        List<ShadowMediaPlayer> sounds = AppRunner.mediaPlayers();
        open();
        assertEquals("2", text(R.id.g_ib_hintnumber));
        for (int i = 0; i < 3; i++) {
            click(R.id.g_ib_keyboard_key_hint);
            // Four steps give the hint's delayed work time to run before enter is pressed.
            idle(4);
            click(R.id.g_ib_keyboard_key_enter);
        }
        assertEquals("each paid hint plays its sound", 2, sounds.size());
        // Every player created for a hint sound has reached the END state, meaning it was
        // released.
        for (ShadowMediaPlayer played : sounds) assertEquals(ShadowMediaPlayer.State.END, played.getState());
        assertEquals("0", text(R.id.g_ib_hintnumber));
        // Point and record checks show the hints did not push the point store below 0.
        assertEquals(0, RelayPointStore.getRelayPoint());
        assertEquals("10008", WordDataHelper.accessImageCode(0, 1, ""));
    }

    @Test(timeout = 240000)
    public void theExitDialogSavesTheProgressAndContinueResumesIt() throws Exception {
        open();
        // Back before any answer leaves without asking.
        back();
        assertTrue("back before any answer leaves at once", game.isFinishing());
        open();
        solveRound();
        enterWrong();
        String score = text(R.id.my_score);
        // Once the game has progress, back opens Exit_Activity. Cancel keeps the game running, and
        // OK finishes it and saves progress.
        back();
        Activity exit = follow(Exit_Activity.class);
        assertEquals(exit.getString(R.string.dialog_exit_msg), ((TextView) exit.findViewById(R.id.tv_exit_msg)).getText());
        answer(exit, R.id.ib_cancel);
        assertFalse(game.isFinishing());
        back();
        answer(follow(Exit_Activity.class), R.id.ib_ok);
        assertTrue(game.isFinishing());
        // The saved string is four fields, each 100000 plus a value, and the first carries the
        // score. For example, a score of 12 saves "100012100000100000100000".
        assertEquals((100000 + Integer.parseInt(score)) + "100000100000100000",
                AppSettings.getRelayLastJumsu());

        // Reopening continues the saved game: the same score, one life already lost (life_02) and
        // the level image level01.
        open();
        assertEquals(score, text(R.id.my_score));
        assertEquals(R.drawable.n_img_common_life_02, image(R.id.g_iv_keyboard_out_count));
        assertEquals(R.drawable.n_img_relay_level01, image(R.id.comimage));
        // A relay start of 0 makes the next open begin a new game instead of continuing.
        AppSettings.setRelayStart(0);
        open();
        assertEquals("0", text(R.id.my_score));
        assertEquals(R.drawable.n_img_common_life_01, image(R.id.g_iv_keyboard_out_count));
    }

    @Test(timeout = 180000)
    public void aContinuedGameFreesUsedWordsAndTheTenthRoundRaisesTheTitle() throws Exception {
        AppRunner.goOffline();
        home = AppRunner.startToHome();
        File bookmark = new File(home.getFilesDir(), "Zalrotro/wordDir/bookmark.idx");
        // One flag byte per word. Arrays.fill's upper bound is exclusive, so indices 139 to 349
        // are set: 211 used words.
        byte[] used = new byte[50001];
        Arrays.fill(used, 139, 350, (byte) 1);
        Files.write(bookmark.toPath(), used);
        // The saved level makes the continued game show title lv00, and one solved round raises it
        // to lv01.
        AppSettings.setRelayLastLevel("9000");
        open();
        assertEquals(R.drawable.img_tt_lv00, image(R.id.iv_title_level_img));
        solveRound();
        assertEquals(R.drawable.img_tt_lv01, image(R.id.iv_title_level_img));
        back();
        answer(follow(Exit_Activity.class), R.id.ib_ok);
        int left = 0;
        // Sums the flag bytes that remain after leaving. The continued start must have cleared
        // enough of the 211 set flags to bring the sum under 200.
        for (byte b : Files.readAllBytes(bookmark.toPath())) left += b;
        assertTrue("211 of 350 words used (over 3/5): the start frees about half", left < 200);
    }

    /** A long game on the first level, solved through the letter grid, never runs dry. */
    @Test(timeout = 400000)
    public void everyRoundOfALongGameGetsItsChain() throws Exception {
        open();
        // Calls the game's private initial-sound rule by reflection. The rule applied to the last
        // syllable of one word must give the first syllable of the next.
        Method rule = RelayZigzag_Activity.class.getDeclaredMethod("applyInitialSoundRule", String.class);
        rule.setAccessible(true);
        for (int round = 1; round <= 150; round++) {
            String[] w = words();
            // Every round of the long game must offer exactly three words.
            assertEquals("round " + round, 3, w.length);
            for (int i = 1; i < w.length; i++) {
                String last = w[i - 1].substring(w[i - 1].length() - 1);
                assertEquals("round " + round + ": " + Arrays.toString(w), rule.invoke(game, last), w[i].substring(0, 1));
            }
            Object adapter = list().getAdapter();
            for (String word : w) {
                type(word);
                // Each typed word must appear in full in the input before enter is pressed, which
                // shows the grid held all of its syllables.
                assertEquals(word, text(R.id.g_tv_keyboard_input));
                click(R.id.g_ib_keyboard_key_enter);
            }
            // Waits for the next round's adapter. The loop runs 150 rounds, so the game must keep
            // producing chains.
            waitFor(() -> list().getAdapter() != adapter && list().getChildCount() > 0);
        }
    }

    /** With the engine present, a tapped row whose question starts with a Latin letter is spoken. */
    @Test(timeout = 180000)
    public void aRowWhoseQuestionStartsWithALatinLetterIsSpoken() throws Exception {
        AppRunner.goOffline();
        File files = AppRunner.startToHome().getFilesDir();
        // Dictionary 3, bought, its index table cut down to 고기, 기차 and 차고: each follows the one before, in a ring.
        WordDataHelper.accessImageCode(1, 0, "11111");
        AppSettings.setRelayDictionary(3);
        StringBuilder table = new StringBuilder();
        // Builds 400 fixed-width fields of seven characters (2800 bytes), repeating the three
        // values in turn, to replace word4.idx.
        for (int i = 0; i < 400; i++) table.append(String.format("%7d", new int[]{26, 62, 304}[i % 3]));
        Files.write(new File(files, "Zalrotro/korData/word4.idx").toPath(), table.toString().getBytes());
        PackageInfo engine = new PackageInfo();
        // Registers a package with the Google text-to-speech package name, so the app finds a
        // speech engine installed.
        engine.packageName = "com.google.android.tts";
        shadowOf(AppContext.getContext().getPackageManager()).installPackage(engine);
        // A new home screen is built after these changes, so it starts with the prepared
        // dictionary, index and engine.
        home = Robolectric.buildActivity(Start_Activity.class).setup().get();
        open();
        int row = Arrays.asList(words()).indexOf("기차");
        // Taps the row of 기차. The spoken text is its question, with the answer left blank in
        // brackets.
        list().performItemClick(list().getChildAt(row), row, row);
        assertEquals("KTX는 서울과 부산을 잇는 빠른 (   )이다.",
                shadowOf(ZalrotroApplication.getTts()).getLastSpokenText());
    }
}
