/*
 * Covers the free-coin screen. It checks the rewarded ad offer, which is open only up to 100
 * coins, the premium picture, which opens the shop only when online, and the other apps' store
 * pages, each granting coins once. Screens are built with Robolectric from the intents their
 * callers started, and results are handed back by hand with receiveResult. The static helpers
 * idle() and toast() are also imported by CoinShopTest, so changing them affects both test
 * classes.
 */
package com.zalrotro.korea.coins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.AppRunner;
import com.zalrotro.korea.activity.BuyCoin_Activity;
import com.zalrotro.korea.activity.FreeCoin_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Free coins: the rewarded ad and the other apps' store pages grant coins. */
@RunWith(RobolectricTestRunner.class)
public class FreeCoinTest {
    /** Each test starts as a new install. */
    @Before
    public void newDevice() {
        // Every test needs a clean coin count and install record, because the grants below are
        // checked as exact totals.
        AppRunner.freshInstall();
    }

    /**
     * Runs every task already queued on the paused main looper without moving the clock forward,
     * so delayed tasks stay pending.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for the view with that id.
     */
    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Text of the latest toast, also of the app's own toasts with a custom view. */
    static String toast() {
        // The app's toasts set a custom view holding a zalrotro_toast TextView. For a plain toast
        // the lookup is skipped or returns null, and the shadow's recorded text is used instead.
        Toast t = ShadowToast.getLatestToast();
        TextView text = t.getView() == null ? null : t.getView().findViewById(R.id.zalrotro_toast);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Opens the free-coin screen and taps OK under the intro, so the offers show. */
    static FreeCoin_Activity offers() {
        // Building the activity shows the intro message first. idle() lets queued work finish
        // before OK is tapped.
        FreeCoin_Activity fc = Robolectric.buildActivity(FreeCoin_Activity.class).setup().get();
        idle();
        // OK hides the intro and brings up the offer buttons that the tests tap.
        fc.findViewById(R.id.ib_ok).performClick();
        return fc;
    }

    @Test(timeout = 120000)
    public void watchingTheAdFromHomeGrantsFiftyCoinsAndHomeShowsThem() throws Exception {
        AppRunner.goOffline();
        Start_Activity home = AppRunner.startToHome();
        // At 100 coins the ad is still offered; the second test shows that 101 is refused.
        RelayPointStore.setRelayPoint(100); // the most coins that still get the ad
        home.findViewById(R.id.tb_settings_freecoin).performClick();
        // The home screen starts the free-coin screen for a result, so its reply can refresh the
        // home screen's point count.
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FreeCoin_Activity.class.getName(), started.intent.getComponent().getClassName());
        FreeCoin_Activity fc = Robolectric.buildActivity(FreeCoin_Activity.class, started.intent).setup().get();
        idle();
        // Before OK, only the intro message is shown and the offer panel is GONE.
        assertEquals(View.VISIBLE, shown(fc, R.id.tv_message));
        assertEquals(View.GONE, shown(fc, R.id.ll_freepoint));

        fc.findViewById(R.id.ib_ok).performClick();
        // The first offer is the ad, drawn with ad_eng_normal0.
        assertEquals(R.drawable.ad_eng_normal0, shadowOf(fc.findViewById(R.id.file0).getBackground()).getCreatedFromResId());
        for (int app : new int[]{R.id.file0, R.id.file1, R.id.file2, R.id.file3}) assertEquals(View.VISIBLE, shown(fc, app));

        // Tapping the ad grants 50 coins straight away (100 to 150) and finishes the screen.
        fc.findViewById(R.id.file0).performClick();
        idle();
        assertEquals(150, RelayPointStore.getRelayPoint());
        assertTrue(fc.isFinishing());
        // Hands the screen's result code back to the home screen, which then redraws its counter
        // from the store.
        shadowOf(home).receiveResult(started.intent, shadowOf(fc).getResultCode(), null);
        idle();
        assertEquals("150", ((TextView) home.findViewById(R.id.point_num)).getText().toString());
    }

    @Test(timeout = 60000)
    public void aboveHundredCoinsTheAdIsRefusedAndThePremiumPictureOpensTheShopOnline() {
        // One coin above the limit makes the ad offer refuse and grant nothing.
        RelayPointStore.setRelayPoint(101);
        FreeCoin_Activity fc = offers();
        fc.findViewById(R.id.file0).performClick();
        idle();
        assertEquals(fc.getString(R.string.enoughcoin), toast());
        assertEquals(101, RelayPointStore.getRelayPoint());
        assertFalse(fc.isFinishing());

        // The premium picture checks the connection before opening the shop. Offline, it only
        // toasts network_off.
        AppRunner.goOffline();
        fc.findViewById(R.id.buy_premium).performClick();
        assertEquals(fc.getString(R.string.network_off), toast());
        assertFalse(fc.isFinishing());
        // Makes the shadow ConnectivityManager report a connected Wi-Fi network, so the same tap
        // now passes the check.
        ConnectivityManager cm = (ConnectivityManager) fc.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        fc.findViewById(R.id.buy_premium).performClick();
        // Online, the premium picture starts BuyCoin_Activity and finishes this screen.
        assertEquals(BuyCoin_Activity.class.getName(),
                shadowOf(fc).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fc.isFinishing());
    }

    @Test(timeout = 60000)
    public void anotherAppGrantsTwentyCoinsOnceAndIsThenHidden() {
        FreeCoin_Activity fc = offers();
        // The third offer opens another app's store page for a result.
        fc.findViewById(R.id.file2).performClick();
        IntentForResult store = shadowOf(fc).getNextStartedActivityForResult();
        assertEquals("market://details?id=com.zalrotro.korea.fivequiz.inapp", store.intent.getDataString());
        // Even a cancelled result from the store page grants the 20 coins (10 to 30). It also
        // updates the install record and finishes with RESULT_OK.
        shadowOf(fc).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(30, RelayPointStore.getRelayPoint());
        assertEquals("1010111", AppSettings.getInstallApp());
        assertTrue(fc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fc).getResultCode());

        // A second visit reads the updated install record. The used offer is GONE, and the next
        // one stays visible.
        FreeCoin_Activity again = offers();
        assertEquals(View.GONE, shown(again, R.id.file2));
        assertEquals(View.VISIBLE, shown(again, R.id.file3));
    }
}
