/*
 * Robolectric tests that run the app's start, result screen and ranking board against a
 * GameServer, which is started before each test from the files under stubs/server/files and
 * stopped after it. Each test begins from AppRunner.freshInstall, sets and reads AppSettings
 * directly, and builds each next activity from the intent the previous screen started. Scores
 * reach the server through seed and are read back through groupList. Network work runs on
 * AsyncTask executors, so the helpers either poll the main looper until a setting changes or move
 * its clock on by a fixed time.
 */
package com.zalrotro.korea;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zalrotro.korea.activity.*;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.util.ApiRequester;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import stubs.server.GameServer;

/** The start's network side, the result screen and the ranking board against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Gives each test its own empty folder; updateBoxOnlyForANewerVersion runs a second server
     * from it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Reassigned when a test restarts the server on other files, so tearDown always stops the
     * instance that is actually running.
     */
    private GameServer server;

    /**
     * The server is listening before the install is reset, so every test's first request finds it.
     */
    @Before
    public void setUp() throws Exception {
        server = new GameServer(Paths.get("stubs/server/files"));
        server.start();
        AppRunner.freshInstall();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /**
     * Alternates running due main-looper tasks with a 20 ms real sleep, so results posted from
     * other threads get delivered; it has no limit of its own and relies on each test's timeout to
     * end a condition that never holds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Moves the main looper's clock on by ms and runs every task that falls due, without real
     * waiting; the board's half-second draw and the logo delay are passed this way.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Posts a form to the stand-in as other players' phones do. */
    static String post(String api, String form) throws Exception {
        // With output enabled the connection sends a POST whose body is the form encoded as UTF-8,
        // and the whole reply is returned as text.
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.wordgame.example/api/v2/" + api).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Stores one score under name in the g=2&t=1 group that groupList reads; the app's lists show
     * such names without their five-character tail, so EAGLE12345 appears as EAGLE.
     */
    static void seed(String name, int score) throws Exception {
        post("u-00r", "vd=2024.01.01+10:00:00&n=" + name + "&g=2&t=1&c=" + score);
    }

    static String groupList() throws Exception {
        // Returns the raw text of the reply's result field, which the tests search as a string.
        return new JSONObject(post("q-00r", "n=x&g=2&t=1")).getString("result");
    }

    static boolean toasted(int text) {
        // True when any custom toast shown during the test carried this string resource's text in
        // its zalrotro_toast view, not only the latest one.
        return ShadowToast.showedCustomToast(AppContext.getContext().getString(text), R.id.zalrotro_toast);
    }

    /** The first start, once the server's month marker has been applied. */
    static Start_Activity online() throws InterruptedException {
        Start_Activity home = AppRunner.startToHome();
        // The start writes the current month into getMonthChange once the server reply is applied,
        // so waiting for it marks the end of the first start's network work.
        waitFor(() -> AppSettings.getMonthChange() == LocalDate.now().getMonthValue());
        return home;
    }

    /** A later start: the server answers at once, as within the logo's 2.333 s on a phone. */
    static Main_Activity restart() {
        // Running AsyncTasks inline on the calling thread makes the server's answer ready before
        // the logo delay ends, so one idleFor is enough.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
        // 3000 ms covers the logo's 2.333 s, after which Main_Activity either starts
        // Start_Activity or shows the update box.
        idleFor(3000);
        return main;
    }

    /** The result screen as the relay game's end leaves it. */
    static Ranking_Activity result(String nick, int score, boolean newBest) {
        // The screen reads these three settings when it is created, so they are set before the
        // build's setup runs.
        AppSettings.setNickName(nick);
        AppSettings.setMycurrentPoint(score);
        AppSettings.setNewhighScore(newBest);
        return Robolectric.buildActivity(Ranking_Activity.class).setup().get();
    }

    static AccessServer_Activity board(Start_Activity home) {
        // The board is built from the exact intent the home button started, so any extras it
        // carries reach the board.
        home.findViewById(R.id.tb_settings_ranking).performClick();
        return Robolectric.buildActivity(AccessServer_Activity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static String cell(Activity a, int row, int id) {
        ListView lv = a.findViewById(R.id.lv_word);
        // getView with a null convert view inflates a fresh row, so rows can be read even when the
        // ListView has not laid them out.
        View v = lv.getAdapter().getView(row, null, lv).findViewById(id);
        // A hidden view reads as a dash, so a missing rank text can be compared like any other
        // cell.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "-";
    }

    static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.lv_word)).getAdapter().getCount();
    }

    @Test(timeout = 120000)
    public void startReadsTheServerAndTheExitDialogShowsItsAd() throws Exception {
        int month = LocalDate.now().getMonthValue();
        AppSettings.setAdValue(0);
        // Storing the next month, with 12 wrapping to 1 through month % 12 + 1, makes the start
        // see a month change, which resets the week best from 900 to 100 and turns ad value 0 into
        // 1.
        AppSettings.setMonthChange(month % 12 + 1);
        AppSettings.setMyweekbestScore(900);
        Start_Activity home = AppRunner.startToHome();
        String link = "https://play.google.com/store/apps/details?id=com.example.wordquiz";
        File image = new File(home.getFilesDir(), "Zalrotro/sound/adimage.png");
        // The start is done once the ad image is saved in the files dir and the new link is
        // stored.
        waitFor(() -> image.exists() && AppSettings.getAdNewlinkpage().equals(link));
        assertEquals(1, AppSettings.getAdValue());
        assertEquals(month, AppSettings.getMonthChange());
        assertEquals(100, AppSettings.getMyweekbestScore());

        // Enter and then back in the relay game open the exit dialog, which must show the
        // downloaded image and open the stored link when tapped.
        home.findViewById(R.id.ib_main_relay).performClick();
        RelayZigzag_Activity game = Robolectric.buildActivity(RelayZigzag_Activity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        game.findViewById(R.id.g_ib_keyboard_key_enter).performClick();
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Exit_Activity dialog = Robolectric.buildActivity(Exit_Activity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        ImageView ad = dialog.findViewById(R.id.ad_view_app);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertNotNull(ad.getDrawable());
        ad.performClick();
        assertEquals(link, shadowOf(dialog).getNextStartedActivity().getDataString());
    }

    @Test(timeout = 120000)
    public void updateBoxOnlyForANewerVersion() throws Exception {
        // The first start sets the month marker, so the restart below falls in the same month and
        // must leave the week best alone.
        online();
        AppSettings.setMyweekbestScore(900);
        Main_Activity main = restart();
        assertNotNull(AppRunner.awaitStarted(main, Start_Activity.class));
        assertEquals(900, AppSettings.getMyweekbestScore()); // same month: nothing reset

        server.stop(); // the server now offers newer data
        // The new server serves the temporary root, whose appVersion/chosengversion.url.txt holds
        // the version text; assigning it to server lets tearDown stop it.
        Files.write(tmp.newFolder("appVersion").toPath().resolve("chosengversion.url.txt"), "a1-ver-101".getBytes());
        (server = new GameServer(tmp.getRoot().toPath())).start();
        // With a newer version the update box is shown and Main_Activity stays open instead of
        // moving on.
        main = restart();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_content).getVisibility());
        assertFalse(main.isFinishing());
        // Cancel in the update box still continues to the home screen.
        main.findViewById(R.id.ib_cancel).performClick();
        assertNotNull(AppRunner.awaitStarted(main, Start_Activity.class));

        main = restart();
        // OK opens the market details page of the app's own package.
        main.findViewById(R.id.ib_ok).performClick();
        assertEquals("market://details?id=" + main.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test(timeout = 120000)
    public void resultUploadsANewBestAndReadsTheListBack() throws Exception {
        // Two scores are on the server before the start, one above Wolf's 1200 and one below it.
        seed("EAGLE12345", 2000);
        seed("BEAR12345", 400);
        online();
        Ranking_Activity screen = result("Wolf", 1200, true);
        assertEquals("1200", ((TextView) screen.findViewById(R.id.tv_game_score)).getText().toString());
        assertEquals("Wolf", ((TextView) screen.findViewById(R.id.tv_ranking_name_1)).getText().toString());
        // Both lists come back as name--score pairs joined by --, five entries each, with the own
        // score under the nick as typed.
        assertEquals("EAGLE--1500--Wolf--1200--WOLF--1100--LION--900--TIGER--700", AppSettings.getPersonTotalscore());
        assertEquals("ACORN--1500--Wolf--1200--MARINO--1100--LION--900--TIGER--700", AppSettings.getMonthtotalScore());
        assertTrue(toasted(R.string.newrecord) && toasted(R.string.joinrecord));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.merit).getVisibility());
        // After the upload the group list is read again, and the last point becomes 400, BEAR's
        // score and the lowest of the three.
        waitFor(() -> AppSettings.getLastPoint() == 400);
        // The uploaded name is the nick followed by getNamePassword, and the score is sent as the
        // text 1200.
        assertTrue(groupList().contains("\"Wolf" + AppSettings.getNamePassword() + "\", \"count\": \"1200\"}"));

        // Restart ends the screen with RESULT_OK, while finish and back leave the result code at
        // 0.
        screen.findViewById(R.id.ib_restart).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test(timeout = 120000)
    public void resultUploadsOnlyAboveTheLastPointAndTheBestAndNotForMarino() throws Exception {
        online();
        // Kept to show that a Marino result leaves the month list unchanged.
        String month = AppSettings.getMonthtotalScore();
        Ranking_Activity screen = result("Marino", 1200, false);
        // The nick Marino is refused with a toast asking for another nickname, and nothing is
        // uploaded.
        assertTrue(toasted(R.string.changenickname));
        assertEquals(month, AppSettings.getMonthtotalScore());
        screen.findViewById(R.id.ib_finish).performClick();
        assertEquals(0, shadowOf(screen).getResultCode());

        // A last point of 1500 is above this 1200, so even a new personal best gets no merit mark.
        AppSettings.setLastPoint(1500);
        AppSettings.setCheckRate(1);
        screen = result("Wolf", 1200, true);
        assertTrue(toasted(R.string.newrecord));
        assertFalse(screen.findViewById(R.id.merit).getVisibility() == View.VISIBLE);
        screen.onBackPressed();
        assertEquals(0, shadowOf(screen).getResultCode());

        // With the last point cleared, a stored getUserNamecheck of 1300, above the score, still
        // blocks the upload, and the value is not lowered to 1200.
        AppSettings.setLastPoint(0);
        AppSettings.setUserNamecheck(1300);
        result("Wolf", 1200, false);
        assertFalse(toasted(R.string.joinrecord));
        assertEquals(1300, AppSettings.getUserNamecheck());
    }

    @Test(timeout = 120000)
    public void apiRequesterReadsTheGroupListIntoFirstGradeAndLastPoint() throws Exception {
        seed("EAGLE12345", 2350);
        seed("LION12345", 900);
        online();
        // Constructing the ApiRequester starts its request; the test only waits for its effects in
        // the settings.
        new ApiRequester("Wolf12345", "1", "", 0);
        // The last point becomes the last entry's score, LION's 900, and first_grade stores the
        // list as name--score pairs, highest first.
        waitFor(() -> AppSettings.getLastPoint() == 900);
        assertEquals("EAGLE--2350--LION--900", PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getString("first_grade", null));
    }

    @Test(timeout = 120000)
    public void rankingBoardShowsTheServerListAbove300AndTheOtherTabs() throws Exception {
        // Eleven players from P10 at 2000 down to P20 at 1000 in steps of 100, then two scores of
        // 300 and below.
        for (int i = 0; i < 11; i++) seed("P" + (10 + i) + "12345", 2000 - 100 * i);
        seed("LOW12345", 300);
        seed("LAST12345", 150);
        AccessServer_Activity board = board(online());
        waitFor(() -> AppSettings.getTotalMonthscore().startsWith("1")); // both answers are in
        idleFor(600);
        // Only the eleven scores above 300 are listed, LOW's 300 left out; scores are grouped with
        // commas, row 9's rank text is hidden and row 10's reads 11.
        assertEquals(11, rows(board));
        assertEquals("P10", cell(board, 0, R.id.name_item));
        assertEquals("2,000", cell(board, 0, R.id.score_item));
        assertEquals("-", cell(board, 9, R.id.extraimage));
        assertEquals("11", cell(board, 10, R.id.extraimage));
        // Online, the banner container's first child is an AdView.
        assertTrue(((ViewGroup) board.findViewById(R.id.ad_view_container)).getChildAt(0) instanceof AdView);

        // The first tab shows the server's own five-entry list, 1,500 at the top.
        board.findViewById(R.id.bt_ranking1).performClick();
        assertEquals(5, rows(board));
        assertEquals("1,500", cell(board, 0, R.id.score_item));

        // The third tab's rows are labeled by week, 1주 first, and its fourth row, 4주, holds 1,760.
        board.findViewById(R.id.bt_ranking3).performClick();
        assertEquals("1주", cell(board, 0, R.id.week_item));
        assertEquals("4주", cell(board, 3, R.id.week_item));
        assertEquals("1,760", cell(board, 3, R.id.score_item));
    }

    /** A reply that comes after the board's half-second draw is drawn when it comes. */
    @Test(timeout = 120000)
    public void aLateServerReplyStillFillsTheNetworkTab() throws Exception {
        for (int i = 0; i < 3; i++) seed("P" + (10 + i) + "12345", 2000 - 100 * i);
        Start_Activity home = online();
        // The paused executor holds every AsyncTask the board starts until runAll, so the board's
        // 600 ms draw happens with no reply and zero rows.
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        AccessServer_Activity board = board(home);
        idleFor(600);
        assertEquals(0, rows(board));
        // runAll runs the held request, and idleFor(0) delivers its posted result, which must draw
        // the list at once.
        network.runAll();
        idleFor(0);
        int drawn = rows(board);
        assertTrue(drawn > 0);
        assertEquals("P10", cell(board, 0, R.id.name_item));
        // The second tab must show the same count as the list drawn from the late reply.
        board.findViewById(R.id.bt_ranking2).performClick();
        assertEquals("what the network tab shows", drawn, rows(board));
    }

    @Test(timeout = 120000)
    public void offlineNothingIsAskedAndNoBannerForAdValue2() throws Exception {
        // Offline the start sends nothing: the ad value stays 2, and the link and month marker
        // keep their fresh values.
        AppRunner.goOffline();
        AppSettings.setAdValue(2);
        Start_Activity home = AppRunner.startToHome();
        assertTrue(toasted(R.string.adnetwork_off));
        assertEquals(2, AppSettings.getAdValue());
        assertEquals("newlink", AppSettings.getAdNewlinkpage());
        assertEquals(0, AppSettings.getMonthChange());

        AccessServer_Activity board = board(home);
        // After the board's draw time an internet-off toast shows, no rows are drawn and no banner
        // is added.
        idleFor(600);
        assertTrue(toasted(R.string.internet_off));
        assertEquals(0, rows(board));
        assertEquals(0, ((ViewGroup) board.findViewById(R.id.ad_view_container)).getChildCount());

        // A new best made offline is not uploaded, so the server's group list stays an empty JSON
        // array.
        result("Wolf", 1200, true);
        assertFalse(toasted(R.string.joinrecord));
        assertEquals("[]", groupList());
    }
}
