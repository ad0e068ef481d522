/*
 * Drives the coin shop screen and the billing callback and checks what each purchase grants. Each
 * test starts from a fresh install. It then either opens the shop from the home screen, or builds
 * it directly over a prepared image.dat record with shop(). Selection is read back through the
 * list adapter's row views. Purchases are simulated by feeding BillingManager.onPurchasesUpdated a
 * result code and an optional single purchase, so no Play connection is used. Coins are read from
 * RelayPointStore, and the records are read through WordDataHelper with a first argument of 0.
 */
package com.zalrotro.korea.coins;

import static com.zalrotro.korea.coins.FreeCoinTest.idle;
import static com.zalrotro.korea.coins.FreeCoinTest.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.AppRunner;
import com.zalrotro.korea.activity.BuyCoin_Activity;
import com.zalrotro.korea.activity.Start_Activity;
import com.zalrotro.korea.billing.BillingManager;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;
import com.zalrotro.korea.util.WordDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** The coin shop, and what a purchase handed to BillingManager grants. */
@RunWith(RobolectricTestRunner.class)
public class CoinShopTest {
    @Before
    public void newDevice() {
        // Resets stored settings and files so the coin and record assertions below start from the
        // same known state in every test.
        AppRunner.freshInstall();
    }

    /** Opens the shop over image.dat's records: 0 the bought items, 1 the coin counter. */
    static BuyCoin_Activity shop(String records) {
        // Creates the word directory first so that the helper call below has somewhere to write
        // its record before the activity reads it.
        new File(AppContext.getContext().getFilesDir(), "Zalrotro/wordDir").mkdirs();
        // Writes the given string as the record the shop reads. The tests read records back with a
        // first argument of 0 and an empty string.
        WordDataHelper.accessImageCode(1, 0, records);
        // setup() runs the activity through create, start and resume, so the list and buttons
        // exist when this returns.
        return Robolectric.buildActivity(BuyCoin_Activity.class).setup().get();
    }

    /** A selected row is drawn checked, in yellow. */
    static boolean selected(ListView list, int row) {
        // Passing null as the convert view makes the adapter inflate a fresh row, so the checkbox
        // and colour reflect the adapter's current selection and not a recycled view.
        View v = list.getAdapter().getView(row, null, list);
        return ((CheckBox) v.findViewById(R.id.bt_check)).isChecked()
                && ((TextView) v.findViewById(R.id.bt_name)).getCurrentTextColor() == Color.YELLOW;
    }

    /**
     * Simulates the billing library's callback. A code of 0 means OK, 1 means user cancelled and 6
     * means error in BillingClient's response codes.
     */
    static void buy(BillingManager billing, int code, boolean withPurchase) throws Exception {
        // With a purchase, the JSON carries purchaseState 1, the billing library's purchased
        // state, and the fixed product id coin_200. Without one, the list passed is null, as the
        // library does on failures.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), !withPurchase ? null
                : Collections.singletonList(new Purchase("{\"purchaseToken\":\"t\",\"productId\":\"coin_200\",\"purchaseState\":1}", "s")));
    }

    @Test(timeout = 120000)
    public void fromThePointsTheShopIsReachedAndAnUnpaidBuyChangesNothing() throws Exception {
        // Offline, so the home screen can be reached without any network calls.
        AppRunner.goOffline();
        Start_Activity home = AppRunner.startToHome();
        // Tapping the point counter on the home screen is the route into the shop that this test
        // checks.
        home.findViewById(R.id.point_num).performClick();
        Intent next = AppRunner.awaitStarted(home, BuyCoin_Activity.class);
        assertNotNull(next);
        // Builds the shop from the exact intent the home screen started, so any extras it carries
        // reach the activity.
        BuyCoin_Activity shop = Robolectric.buildActivity(BuyCoin_Activity.class, next).setup().get();
        idle();
        ListView list = shop.findViewById(R.id.lv_buy_listview);
        // One list row per entry of the buy_item string array.
        assertEquals(shop.getResources().getStringArray(R.array.buy_item).length, list.getCount());
        // Pressing buy with nothing selected only toasts the selectitem message and keeps the shop
        // open.
        shop.findViewById(R.id.ib_buy).performClick();
        assertEquals(shop.getString(R.string.selectitem), toast());
        assertFalse(shop.isFinishing());

        // performItemClick with position 1 selects row 1. The next two checks show that a single
        // selection is kept, with row 0 still unselected.
        list.performItemClick(null, 1, 1);
        assertTrue(selected(list, 1));
        assertFalse(selected(list, 0));
        // With a row selected, buy finishes the shop and stores the row index as the buy code.
        shop.findViewById(R.id.ib_buy).performClick();
        idle();
        assertTrue(shop.isFinishing());
        assertEquals(1, AppSettings.getBuyCode());
        // No purchase was delivered, so the coins stay at the fresh install's 10 and the record
        // below is untouched.
        assertEquals(10, RelayPointStore.getRelayPoint());
        assertEquals("10000", WordDataHelper.accessImageCode(0, 0, ""));
    }

    @Test(timeout = 60000)
    public void boughtRowsCannotBeSelectedButTheCoinsAlwaysCan() {
        // Under this record, row 2 counts as already bought.
        BuyCoin_Activity shop = shop("1110010010");
        ListView list = shop.findViewById(R.id.lv_buy_listview);
        // Clicking a bought row does not select it, so buy below does nothing and the shop stays
        // open.
        list.performItemClick(null, 2, 2);
        assertFalse(selected(list, 2));
        shop.findViewById(R.id.ib_buy).performClick();
        assertFalse(shop.isFinishing());

        // Row 0, the coins, stays selectable whatever the record says. Buying it stores buy code
        // 0.
        list.performItemClick(null, 0, 0);
        assertTrue(selected(list, 0));
        shop.findViewById(R.id.ib_buy).performClick();
        assertTrue(shop.isFinishing());
        assertEquals(0, AppSettings.getBuyCode());
    }

    @Test(timeout = 60000)
    public void aPurchaseGrantsCoinsOrALevelOncePerVisit() throws Exception {
        // BillingManager is bound to a shop opened over a record; the buy code set next decides
        // what a purchase grants.
        BillingManager billing = new BillingManager(shop("1000010010"));
        AppSettings.setBuyCode(0);
        // Buy code 0 with a delivered purchase grants 200 coins: 10 becomes 210, and record 1
        // follows.
        buy(billing, 0, true);
        assertEquals(210, RelayPointStore.getRelayPoint());
        assertEquals("10210", WordDataHelper.accessImageCode(0, 1, ""));
        // Delivering the same purchase again in the same visit grants nothing, so the total stays
        // at 210.
        buy(billing, 0, true);
        assertEquals(210, RelayPointStore.getRelayPoint());

        // Clearing the buy-coin flag ends the visit, so the next purchase is granted again.
        AppSettings.setBuyCoin(false); // as the home screen does on return
        // Buy code 2 grants 100 coins (210 to 310) and also changes record 0, the bought-items
        // record, where code 0 left it alone.
        AppSettings.setBuyCode(2);
        buy(billing, 0, true);
        assertEquals(310, RelayPointStore.getRelayPoint());
        assertEquals("10100", WordDataHelper.accessImageCode(0, 0, ""));
        assertEquals("10310", WordDataHelper.accessImageCode(0, 1, ""));
    }

    @Test(timeout = 60000)
    public void anErrorAnswerToastsItsCodeButCancellingIsQuiet() throws Exception {
        BillingManager billing = new BillingManager(shop("1000010010"));
        // An error answer with no purchase toasts a plain "Error Code=" message followed by the
        // code.
        buy(billing, 6, false);
        assertEquals("Error Code=6", ShadowToast.getTextOfLatestToast());
        // Clears the toast history so the count below sees only what the cancel answer shows.
        ShadowToast.reset();
        // Code 1, user cancelled, shows no toast and grants nothing; the coins stay at 10.
        buy(billing, 1, false);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(10, RelayPointStore.getRelayPoint());
    }
}
