/*
 * Wraps a Play Billing client for one activity. The constructor connects asynchronously, and only
 * a successful setup triggers queryProducts, which fills productDetails for the four in-app ids in
 * skuIds. launchPurchaseFlow starts a purchase, and the library then reports it to
 * onPurchasesUpdated. That method acknowledges the purchase, credits relay points while the
 * buy_coin setting is unset, and records per-product flags. Those five flags live in usedFlags,
 * and syncFlags mirrors them to a five-digit string through WordDataHelper.accessImageCode.
 */
package com.zalrotro.korea.billing;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;
import com.zalrotro.korea.util.WordDataHelper;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    private Activity activity;
    public enum ConnectionState {waiting, connected, fail, disconnected};
    /**
     * Stays waiting until the setup callback answers. fail means setup returned a non-zero code,
     * and disconnected means the service dropped after connecting.
     */
    public ConnectionState connectionState = ConnectionState.waiting;
    private BillingClient billingClient;
    private AcknowledgePurchaseResponseListener ackListener;
    /**
     * Holds one 0/1 flag per slot. syncFlags overwrites slot 0, so purchase codes only index slots
     * 1 to 4.
     */
    private int[] usedFlags = new int[5];

    /**
     * Stays null until a query succeeds with a non-null list. Entries from here are what
     * launchPurchaseFlow expects.
     */
    public List<SkuDetails> productDetails;
    private String[] skuIds = {
            "coin_200", "general", "hard", "saja"
    };

    public BillingManager(Activity act) {
        activity = act;
        BillingClient.Builder builder = BillingClient.newBuilder(act);
        builder.setListener(this); //purchasesUpdateListener
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connectionState = ConnectionState.disconnected;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Code 0 is the library's OK response. queryProducts needs a connected client,
                // which is why it is only started from here.
                if (billingResult.getResponseCode() == 0) {
                    connectionState = ConnectionState.connected;
                    queryProducts();
                }
                else
                    connectionState = ConnectionState.fail;
            }
        });
        ackListener = res -> {
            res.getResponseCode();
        };
    }

    /**
     * sync 0 loads the stored flag string into usedFlags and writes it back unchanged. sync 1
     * writes usedFlags out as digits. Any other value only clears slot 0.
     */
    private void syncFlags(int sync) {
        StringBuilder data_flags = new StringBuilder();

            usedFlags[0] = 0;
            switch (sync) {
                case 0: {
                    try {
                        // Each of the first five characters must be a digit. A shorter or
                        // non-numeric string throws, the catch only logs it, and flags already
                        // parsed keep their new values. For example, "01010" gives the flags
                        // 0,1,0,1,0.
                        data_flags = new StringBuilder(WordDataHelper.accessImageCode(0, 0, ""));
                        for (int i = 0; i < usedFlags.length; i++) {
                            String data = data_flags.substring(i, i + 1);
                            usedFlags[i] = Integer.parseInt(data);
                        }
                        WordDataHelper.accessImageCode(1, 0, data_flags.toString());

                        usedFlags[0] = 0;
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 1: {
                    usedFlags[0] = 1;
                    for (int i = 0; i < 5; i++) {
                        // Each 0/1 flag becomes one character, so the flags 1,0,1,0,0 are written
                        // as "10100".
                        String strData = String.valueOf(usedFlags[i]).trim();
                        data_flags.append(strData);
                    }
                    WordDataHelper.accessImageCode(1, 0, data_flags.toString());
                    break;
                }
            }
    }

    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        AcknowledgePurchaseParams params = builder.build();
        billingClient.acknowledgePurchase(
                params,
                ackListener);
    }

    public int launchPurchaseFlow(SkuDetails productDetails) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(productDetails);
        BillingFlowParams params = builder.build();
        // Only the launch result is returned here. The purchase outcome arrives later in
        // onPurchasesUpdated.
        return billingClient.launchBillingFlow(activity, params).getResponseCode();
    }

    public void queryProducts() {
        syncFlags(0);
        List<String> skuList = new ArrayList<>();
        for(int i = 0; i < skuIds.length; i++) {
            skuList.add(skuIds[i]);
        }
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList);
        // "inapp" is the library's one-time product type and applies to every id in skuList.
        builder.setType("inapp");
        billingClient.querySkuDetailsAsync(
                builder.build(),
                new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() != 0)
                    return;
                if(list == null) return;
                productDetails = list;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult bill_result, List<Purchase> purchases) {
        if(bill_result.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                acknowledgePurchase(purchase);
                // A set buy_coin flag ends the whole call, so later purchases in the same list are
                // neither acknowledged nor credited here. The flag is set before crediting, so one
                // flag value covers one credit.
                if(AppSettings.isBuyCoin()) return;
                AppSettings.setBuyCoin(true);
                int code = AppSettings.getBuyCode();
                int point= RelayPointStore.getRelayPoint();

                // A nonzero buy code adds 100 points and marks usedFlags[code], so the code must
                // lie in 1 to 4. Code 0 adds 200 instead. With the default 10 points and code 2,
                // the store gets 110.
                if(code != 0) {
                    point += 100;
                    RelayPointStore.setRelayPoint(point);
                    usedFlags[code] = 1;
                    syncFlags(1);
                }
                else {
                    point += 200;
                    RelayPointStore.setRelayPoint(point);
                }
                // The copy passed to accessImageCode is offset by 10000, so 110 points are written
                // as "10110".
                code = 10000;
                point += code;
                WordDataHelper.accessImageCode(1, 1, String.valueOf(point).trim());
            }
        }
        else if (bill_result.getResponseCode() != 1) {
            String error = "Error Code=" + bill_result.getResponseCode();
            Toast.makeText(AppContext.getContext(), error, Toast.LENGTH_LONG).show();
        }
    }
}
