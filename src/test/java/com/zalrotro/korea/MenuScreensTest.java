/*
 * Robolectric tests of the home, settings, dictionary picker and guide screens. Each test starts
 * from freshPreferences, then either runs the full offline start with home() or builds one screen
 * directly with open(), often after unlockCode has stored the code that decides which levels are
 * locked. click() performs a click, idles the looper for a second and returns the next started
 * intent. Results are fed back to home with receiveResult, so the refresh on return can be
 * checked.
 */
package com.zalrotro.korea;

import static com.zalrotro.korea.phone.zigzagia.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.zalrotro.korea.activity.*;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.storage.*;
import com.zalrotro.korea.util.WordDataHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * Level names in index order: LEVELS[i] is the label shown when
     * AppSettings.getRelayDictionary() is i, and the picker rows follow the same order.
     */
    private static final String[] LEVELS = {"기초 단어", "일반 단어", "어려운 단어", "모든 단어"};
    /**
     * Text colours of the home level label: GREY for a locked level, WHITE for an unlocked one.
     */
    private static final int GREY = 0x88ffffff, WHITE = 0xffffffff;

    /** The app keeps its preferences in a static: bind it to this test's application. */
    @Before
    public void freshPreferences() {
        AppRunner.freshInstall();
    }

    /** Writes image.dat's unlock code, as the data copy or a purchase does. */
    private static void unlockCode(String code) {
        // The directory is created first so that the code can be written on a fresh install.
        new File(AppContext.getContext().getFilesDir(), "Zalrotro/wordDir").mkdirs();
        WordDataHelper.accessImageCode(1, 0, code);
    }

    private static <T extends Activity> T open(Class<T> cls) {
        // Only the home screen is taken offline; other screens built here keep the default
        // network, which lets the web buttons in Settings open their pages.
        if (cls == Start_Activity.class) AppRunner.goOffline();
        return Robolectric.buildActivity(cls).setup().get();
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Null when no toast has been shown in this test; otherwise the text of the app's custom
        // toast view.
        return t == null ? null : text(t.getView(), zalrotro_toast);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        // A second of looper time lets posted and delayed work run; the result is null when the
        // click started nothing, which several tests assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(a).getNextStartedActivity();
    }

    private static void opens(Activity a, int id, Class<?> cls) {
        // A click that starts nothing throws here and fails the test.
        assertEquals(cls.getName(), click(a, id).getComponent().getClassName());
    }

    /** Offline start from the launcher to the home screen. */
    private static Start_Activity home() throws InterruptedException {
        AppRunner.goOffline();
        Start_Activity home = AppRunner.startToHome();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        return home;
    }

    @Test(timeout = 120000)
    public void homeShowsPointsTodayAndLevelAndOpensTheOtherScreens() throws Exception {
        Start_Activity home = home();
        // Fresh-install values while offline: 10 points, a today's word containing " : ", and the
        // adnetwork_off toast.
        assertEquals("10", text(home, point_num));
        assertTrue(text(home, ib_word_explain).contains(" : "));
        assertEquals(home.getString(R.string.adnetwork_off), toast());
        // After a left press the first level is shown; right presses then step through the levels
        // and wrap, so at i = 4 both the label and the stored index are 4 % 4 = 0.
        click(home, btn_left);
        assertEquals(LEVELS[0], text(home, ib_main_level));
        for (int i = 1; i <= 4; i++) {
            click(home, btn_right);
            assertEquals(LEVELS[i % 4], text(home, ib_main_level));
            assertEquals(i % 4, AppSettings.getRelayDictionary());
        }
        opens(home, ib_main_relay, RelayZigzag_Activity.class);
        // Tapping the title stores start colour 2 and repaints the settings background.
        click(home, rl_title);
        assertEquals(0xff6a4394, ((ColorDrawable) home.findViewById(tb_settings_start_background).getBackground()).getColor());
        assertEquals(2, AppSettings.getStartColor());
        click(home, g_dic_sound);
        assertTrue(AppSettings.isUseSound());
        // Recording starts after sound is turned on, so the list holds only the players made by
        // the clicks that follow.
        List<ShadowMediaPlayer> sounds = AppRunner.mediaPlayers();
        click(home, btn_left);
        click(home, btn_left);
        assertEquals("a new sound releases the player before it", ShadowMediaPlayer.State.END, sounds.get(0).getState());
        click(home, g_dic_sound);
        assertFalse(AppSettings.isUseSound());
        // Parallel arrays: buttons[i] must open screens[i].
        int[] buttons = {ib_main_setting, tb_settings_freecoin, tb_settings_ranking,
                tb_riddle, tb_settings_sokdam, tb_settings_relay_first};
        Class<?>[] screens = {Settings_Activity.class, FreeCoin_Activity.class, AccessServer_Activity.class,
                Riddle_Activity.class, SokdamQuiz_Activity.class, Choseng_Activity.class};
        for (int i = 0; i < buttons.length; i++) opens(home, buttons[i], screens[i]);
    }

    @Test
    public void levelLockFromImageDatShopLimitAt1000AndRefreshOnReturn() {
        // With this code level 1 is locked: its label is grey, and the relay button starts nothing
        // and toasts unlimited. After a right press, level 2 is white and starts the game.
        unlockCode("10100");
        AppSettings.setRelayDictionary(1);
        Start_Activity home = open(Start_Activity.class);
        TextView level = home.findViewById(ib_main_level);
        assertEquals(GREY, level.getCurrentTextColor());
        assertNull(click(home, ib_main_relay));
        assertEquals(home.getString(R.string.unlimited), toast());
        click(home, btn_right);
        assertEquals(WHITE, level.getCurrentTextColor());
        Intent game = click(home, ib_main_relay);
        // The points are changed before the result is delivered, so the 1000 shown proves that
        // home re-reads them on return.
        RelayPointStore.setRelayPoint(1000);
        shadowOf(home).receiveResult(game, Activity.RESULT_OK, null);
        assertEquals("1000", text(home, point_num));
        click(home, btn_right);
        assertEquals(GREY, level.getCurrentTextColor());
        // Level 3 is locked here, and tapping the points opens the shop.
        Intent shop = click(home, point_num);
        assertEquals(BuyCoin_Activity.class.getName(), shop.getComponent().getClassName());
        // A new code, 1100 points and the bought flag are stored before the shop result arrives,
        // so on return level 3 is white and a further tap on the points toasts enoughbuycoin
        // instead of opening the shop.
        unlockCode("10110");
        RelayPointStore.setRelayPoint(1100);
        AppSettings.setBuyCoin(true);
        shadowOf(home).receiveResult(shop, Activity.RESULT_OK, null);
        assertEquals("1100", text(home, point_num));
        assertEquals(WHITE, level.getCurrentTextColor());
        assertNull(click(home, point_num));
        assertEquals(home.getString(R.string.enoughbuycoin), toast());
    }

    /** A press steps the value shown and stored to the next of the array (0: balloons A-C), wrapping. */
    private static void steps(Activity s, int button, int shown, int array, IntSupplier stored) {
        // Names come from the array resource, or are A to C for balloons. Example: with three
        // names and 2 stored, next is (2 + 1) % 3 = 0, so C steps to A.
        String[] names = array == 0 ? new String[]{"A", "B", "C"} : s.getResources().getStringArray(array);
        int next = (stored.getAsInt() + 1) % names.length;
        s.findViewById(button).performClick();
        assertEquals(next, stored.getAsInt());
        assertEquals(names[next], text(s, shown));
    }

    @Test(timeout = 120000)
    public void settingsStepAndSaveTheirValuesAndExitWithOk() throws Exception {
        Start_Activity home = home();
        // Settings is built from the intent home started, so its result can be handed back to
        // home.
        Intent intent = click(home, ib_main_setting);
        Settings_Activity s = Robolectric.buildActivity(Settings_Activity.class, intent).setup().get();
        EditText nick = s.findViewById(et_settings_input_nickname);
        assertEquals(AppSettings.getNickName(), nick.getText().toString());
        nick.setText("Kim");
        // Enter saves the nickname, and so does the OK button below.
        nick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Kim", AppSettings.getNickName());
        nick.setText("Lee");
        click(s, ib_settings_nickname_ok);
        assertEquals("Lee", AppSettings.getNickName());
        // Four rounds move each value through its next steps and, for arrays of at most four
        // entries, at least once through the wrap to 0.
        for (int i = 0; i < 4; i++) {
            steps(s, img_ballon, main_ballon, 0, AppSettings::getRelayBalloon);
            steps(s, img_language, main_language, R.array.explain_language, AppSettings::getWordLevel);
            steps(s, img_level, main_level, R.array.game_mode, AppSettings::getRelayStart);
            steps(s, img_word, main_word, R.array.game_level, AppSettings::getRelayGameLevel);
            steps(s, img_time, main_time, R.array.level_list, AppSettings::getRelayDictionary);
        }
        // Offline, help starts nothing and toasts internet_off.
        assertNull(click(s, img_help));
        assertEquals(s.getString(R.string.internet_off), toast());
        RelayPointStore.setRelayPoint(300);
        click(s, g_ib_title_exit);
        // The result code Settings set is passed to home, which then shows the 300 points stored
        // just before.
        shadowOf(home).receiveResult(intent, shadowOf(s).getResultCode(), null);
        assertEquals("300", text(home, point_num));
    }

    @Test
    public void webButtonsOpenTheirPagesAndInviteSharesTheStoreLink() {
        unlockCode("10000");
        Settings_Activity s = open(Settings_Activity.class);
        // Online here, each web button starts an intent for an https address.
        for (int button : new int[]{img_help, bt_board, img_help_youtube})
            assertEquals("https", click(s, button).getData().getScheme());
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does, and its
        // text is the store link built from the package name.
        Intent send = click(s, bt_invite).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + s.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nicknameInputStopsAt24CharactersAndSuchANameShowsAgain() {
        unlockCode("10000");
        EditText nick = open(Settings_Activity.class).findViewById(et_settings_input_nickname);
        nick.setText("");
        // Thirty characters are typed one at a time; the field keeps the first 24, a to x.
        for (char c : "abcdefghijklmnopqrstuvwxyz0123".toCharArray()) nick.append(String.valueOf(c));
        assertEquals("abcdefghijklmnopqrstuvwx", nick.getText().toString());
        nick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A new Settings screen reads the stored 24-character name back into the field.
        assertEquals("abcdefghijklmnopqrstuvwx", text(open(Settings_Activity.class), et_settings_input_nickname));
    }

    @Test
    public void lockedDictionaryShowsGreyAndLeavingWithItToasts() {
        unlockCode("10000");
        AppSettings.setRelayDictionary(3);
        Settings_Activity s = open(Settings_Activity.class);
        TextView dictionary = s.findViewById(main_time);
        // With code 10000, level 3 shows 0xffcccccc; one press wraps it to 0, which shows
        // 0xff000000, and leaving then shows no toast.
        assertEquals(0xffcccccc, dictionary.getCurrentTextColor());
        click(s, img_time);
        assertEquals(0xff000000, dictionary.getCurrentTextColor());
        s.onBackPressed();
        assertNull(toast());
        // Leaving with the locked level 1 toasts unlimited.
        AppSettings.setRelayDictionary(1);
        open(Settings_Activity.class).onBackPressed();
        assertEquals(s.getString(R.string.unlimited), toast());
    }

    /** Coming back from Settings, the home screen shows the stored level and its lock. */
    @Test
    public void aLockedDictionaryChosenInSettingsIsGreyAndRefusedAtHome() {
        unlockCode("10000");
        Start_Activity home = open(Start_Activity.class);
        Intent intent = click(home, ib_main_setting);
        Settings_Activity s = Robolectric.buildActivity(Settings_Activity.class, intent).setup().get();
        // One press moves the stored level from 0 to 1, which is locked under code 10000, so home
        // shows LEVELS[1] in grey and refuses the relay.
        click(s, img_time);
        s.onBackPressed();
        shadowOf(home).receiveResult(intent, shadowOf(s).getResultCode(), null);
        TextView level = home.findViewById(ib_main_level);
        assertEquals(LEVELS[1], level.getText().toString());
        assertEquals(GREY, level.getCurrentTextColor());
        assertNull(click(home, ib_main_relay));
        assertEquals(home.getString(R.string.unlimited), toast());
    }

    /** Each row as L (locked) or -, then x when checked. */
    private static String rows(Activity picker) {
        // Idling lets the ListView lay out its rows before the children are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(lv_dicionary);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(LEVELS[i], text(list.getChildAt(i), tv_dicsel_name));
            rows.append(((ImageView) list.getChildAt(i).findViewById(iv_dicsel_lock)).getDrawable() != null ? "L" : "-")
                    .append(((CheckBox) list.getChildAt(i).findViewById(word_check)).isChecked() ? "x " : " ");
        }
        // Trimming drops the trailing space, giving for example "-x L - L".
        return rows.toString().trim();
    }

    @Test
    public void pickerStoresATappedUnlockedLevelAndRefusesALockedOne() {
        unlockCode("10100");
        Select_Dictionary_Activity d = open(Select_Dictionary_Activity.class);
        assertEquals("-x L - L", rows(d));
        // Row 3 is locked, so the tap toasts unlimited and leaves both the checks and the stored
        // level 0 unchanged.
        shadowOf((ListView) d.findViewById(lv_dicionary)).performItemClick(3);
        assertEquals(d.getString(R.string.unlimited), toast());
        assertEquals("-x L - L", rows(d));
        assertEquals(0, AppSettings.getRelayDictionary());
        // Row 2 is unlocked: the check moves to it and 2 is stored.
        shadowOf((ListView) d.findViewById(lv_dicionary)).performItemClick(2);
        assertEquals("- L -x L", rows(d));
        assertEquals(2, AppSettings.getRelayDictionary());
        click(d, ib_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // A new home screen reads the level stored by the picker.
        assertEquals(LEVELS[2], text(open(Start_Activity.class), ib_main_level));
    }

    /** Swipes from x to toX, or presses a toggle when toX is 0, then checks page, marker, toggle. */
    private static void turn(Activity g, int x, int toX, int image, int marker, int toggle) {
        // When toX is 0, x is a view id; otherwise x and toX are the x positions of an ACTION_DOWN
        // (action 0) and an ACTION_UP at y 200.
        if (toX == 0) g.findViewById(x).performClick();
        else for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            g.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == 0 ? x : toX, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pages and markers are compared by the resource id the drawables were created from.
        assertEquals(image, shadowOf(((ImageView) g.findViewById(select_image)).getDrawable()).getCreatedFromResId());
        assertEquals(marker, shadowOf(((ImageView) g.findViewById(g_ib_help_number)).getDrawable()).getCreatedFromResId());
        for (int t : new int[]{tb_guide_main, tb_guide_puzzle, tb_guide_settings})
            assertEquals(t == toggle, g.findViewById(t).isSelected());
    }

    @Test
    public void helpPagesSwipeWithinBoundsAndTogglesJump() {
        Guide_Activity g = open(Guide_Activity.class);
        // help0 is the first page and help4 the last: a swipe from 100 to 300 on help0 and one
        // from 300 to 100 on help4 change nothing, while the other swipes and the toggles move
        // between pages.
        turn(g, 100, 300, R.drawable.help0, R.drawable.img_help_pageb0, 0);
        turn(g, 300, 100, R.drawable.help1, R.drawable.img_help_pageb3, tb_guide_puzzle);
        turn(g, tb_guide_settings, 0, R.drawable.help4, R.drawable.img_help_pageb0, tb_guide_settings);
        turn(g, 300, 100, R.drawable.help4, R.drawable.img_help_pageb0, tb_guide_settings);
        turn(g, 100, 300, R.drawable.help3, R.drawable.img_help_pageb5, tb_guide_puzzle);
        turn(g, tb_guide_main, 0, R.drawable.help0, R.drawable.img_help_pageb0, tb_guide_main);
        turn(g, tb_guide_puzzle, 0, R.drawable.help1, R.drawable.img_help_pageb3, tb_guide_puzzle);
        click(g, g_ib_title_exit);
        assertTrue(g.isFinishing());
    }
}
