package com.zalrotro.korea.billing;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;
import com.zalrotro.korea.util.WordDataHelper;

import java.util.ArrayList;
import java.util.List;

public class BillingManager<consumeResponseListener> implements i {

    private Activity activity;
    public enum ConnectionState {waiting, connected, fail, disconnected};
    public ConnectionState connectionState = ConnectionState.waiting;
    private a_2 billingClient;
    private g ackListener;
    private int[] usedFlags = new int[5];

    public List<j> productDetails;
    private String[] skuIds = {
            "coin_200", "general", "hard", "saja"
    };

    public BillingManager(Activity act) {
        activity = act;
        a_2.a_3 builder = a_2.a(act);
        builder.a(this); //purchasesUpdateListener
        builder.b();
        billingClient = builder.a();
        billingClient.a(new c_2() {
            @Override
            public void a() {
                connectionState = ConnectionState.disconnected;
            }

            @Override
            public void a(e billingResult) {
                if (billingResult.a() == 0) {
                    connectionState = ConnectionState.connected;
                    queryProducts();
                }
                else
                    connectionState = ConnectionState.fail;
            }
        });
        ackListener = (res, purchases) -> {
            res.a();
        };
    }

    private void syncFlags(int sync) {
        StringBuilder data_flags = new StringBuilder();

            usedFlags[0] = 0;
            switch (sync) {
                case 0: {
                    try {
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
                        String strData = String.valueOf(usedFlags[i]).trim();
                        data_flags.append(strData);
                    }
                    WordDataHelper.accessImageCode(1, 0, data_flags.toString());
                    break;
                }
            }
    }

    private void acknowledgePurchase(h purchase) {
        f.a_2 builder = f.b();
        builder.a(purchase.b());
        f params = builder.a();
        billingClient.a(
                params,
                ackListener);
    }

    public int launchPurchaseFlow(j productDetails) {
        d.a_2 builder = d.h();
        builder.a(productDetails);
        d params = builder.a();
        return billingClient.a(activity, params).a();
    }

    public void queryProducts() {
        syncFlags(0);
        List<String> skuList = new ArrayList<>();
        for(int i = 0; i < skuIds.length; i++) {
            skuList.add(skuIds[i]);
        }
        k.a_2 builder = k.c();
        builder.a(skuList);
        builder.a("inapp");
        billingClient.a(
                builder.a(),
                new l() {
            @Override
            public void a(e billingResult, List<j> list) {
                if (billingResult.a() != 0)
                    return;
                if(list == null) return;
                productDetails = list;
            }
        });
    }

    @Override
    public void a(e bill_result, List<h> purchases) {
        if(bill_result.a() == 0 && purchases != null) {
            for (h purchase : purchases) {
                acknowledgePurchase(purchase);
                if(AppSettings.isBuyCoin()) return;
                AppSettings.setBuyCoin(true);
                int code = AppSettings.getBuyCode();
                int point= RelayPointStore.getRelayPoint();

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
                code = 10000;
                point += code;
                WordDataHelper.accessImageCode(1, 1, String.valueOf(point).trim());
            }
        }
        else if (bill_result.a() != 1) {
            String error = "Error Code=" + bill_result.a();
            Toast.makeText(AppContext.getContext(), error, Toast.LENGTH_LONG).show();
        }
    }
}
