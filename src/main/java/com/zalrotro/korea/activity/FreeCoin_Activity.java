/*
 * Offers ways to earn relay points (coins): a rewarded video worth 50, store pages for three other
 * apps worth 20 each on return, and a button that switches to BuyCoin_Activity. The screen opens
 * on a confirmation prompt. ib_ok, or a stored freecoin index of 1, switches to the offer list and
 * calls setupAds. The balance is read once in bindViews, increased in memory and written back to
 * RelayPointStore on each grant. Both reward paths end in finishWithReward, which stores result
 * code 2345 and returns RESULT_OK.
 */
package com.zalrotro.korea.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;
import com.zalrotro.korea.util.WordDataHelper;
import com.zalrotro.korea.phone.zigzagia.R;

import java.util.Locale;

public class FreeCoin_Activity extends AppCompatActivity {
    /**
     * Only indexes 0 to 3 are bound and used; view[0] is the rewarded-video tile.
     */
    private final ImageView[] view = new ImageView[10];
    /**
     * Indexes 1 to 3 line up with view[1..3] and packages[1..3]; view[0]'s image is chosen by
     * locale in setupAds instead.
     */
    private final int[] images = {R.drawable.ad_kor_normal0, R.drawable.ad_hanjarelay, R.drawable.ad_fivequiz, R.drawable.ad_speed};
    /**
     * Only entries 1 to 3 are used to build store links.
     */
    private final String[] packages = {"adimage1", "com.zalrotro.korea.hajarelay.inap", "com.zalrotro.korea.fivequiz.inapp", "com.zalrotro.korea.speedrelay"};

    /**
     * Per-slot flags, where 1 means installed or already rewarded; only slots 1 to 3 are read and
     * changed, but all seven are saved. Starting from the defaults and returning from slot 2's
     * store page gives {1,0,1,0,1,1,1}, saved as "1010111".
     */
    private final int[] installedApp = {1, 0, 0, 0, 1, 1, 1};
    private int selectedAd = -1;
    private int coins = 0;

    private LinearLayout ll_header;
    private TextView tv_message;
    private ImageView iv_buy;
    private ImageButton ib_cancel, ib_ok, ib_oneok;
    private ActivityResultLauncher<Intent> resultLauncher;
    private RewardedAd rewardedAd;

    /**
     * Stores the same activity-result value, 2345, that BuyCoin_Activity sets on a purchase.
     */
    private void finishWithReward() {
        AppSettings.setActivityResult(2345);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Sets the stored intent value to -2, so a store return that did not come from a tile falls
     * outside 0 to 3 and grants nothing. Characters 1 to 3 of the stored install string become
     * flags, so "1010111" gives 0,1,0 for slots 1 to 3. A short or non-digit string throws, and
     * the flags not yet parsed keep their current values.
     */
    private void setupAds() {
        String installed = AppSettings.getInstallApp();
        AppSettings.setIntentValue(-2);

        try {
            for (int i = 1; i < 4; i++) {
                String token = installed.substring(i, (i + 1));
                installedApp[i] = Integer.parseInt(token);
            }

            final PackageManager pm = this.getPackageManager();
            // Below Android 11, an app with a launch intent is also marked installed; on newer
            // versions only the stored flags decide.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                for (int index = 1; index < 4; index++) {
                    Intent launchIntent = pm.getLaunchIntentForPackage(packages[index]);
                    if (launchIntent != null) {
                        if (installedApp[index] == 0)   // if not downloaded yet
                            installedApp[index] = 1;
                    }
                }
            }
        } catch (Exception e) {
            // nothing to do
        }
        iv_buy.setBackgroundResource(R.drawable.ad_choice);
        view[0].setVisibility(View.VISIBLE);

        if (Locale.getDefault().equals(Locale.KOREA))
            view[0].setBackgroundResource(R.drawable.ad_kor_normal0);
        else view[0].setBackgroundResource(R.drawable.ad_eng_normal0);

        // Tiles flagged as installed are hidden, so an app that has already earned coins is not
        // offered again.
        for (int index = 1; index < 4; index++) {
            if (installedApp[index] == 0) {
                view[index].setBackgroundResource(images[index]);
                view[index].setVisibility(View.VISIBLE);
            } else view[index].setVisibility(View.GONE);
        }

        // Needs a network connection; hides the content and buttons, opens BuyCoin_Activity and
        // closes this screen.
        iv_buy.setOnClickListener(view -> {
            boolean isNetworkConnected = WordDataHelper.isNetworkAvailable();
            if (!isNetworkConnected) {
                WordDataHelper.makeToast(this.getResources().getString(R.string.network_off), Toast.LENGTH_SHORT).show();
                return;
            }
            RelativeLayout ll_content = findViewById(R.id.ll_content);
            LinearLayout ll_buttonlayout = findViewById(R.id.ib_button);
            ll_content.setVisibility(View.GONE);
            ll_buttonlayout.setVisibility(View.GONE);
            startActivity(new Intent(this, BuyCoin_Activity.class));
            finish();
        });

        view[0].setOnClickListener(v1 -> {
            Toast toast;
            // Above 100 coins no video is offered. When no ad is held, a load is started, but it
            // finishes asynchronously, so this tap usually shows the wait toast and a later tap
            // plays the ad.
            if (coins > 100) {
                toast = WordDataHelper.makeToast(getString(R.string.enoughcoin), Toast.LENGTH_SHORT);
            } else {
                if (rewardedAd == null) {
                    loadRewardedAd();
                }
                if (rewardedAd != null) {
                    showRewardedAd();
                    return;
                } else {
                    toast = Toast.makeText(this, getString(R.string.waitad), Toast.LENGTH_SHORT);
                }
            }
            toast.show();
        });

        // Each store tile saves its slot in AppSettings before launching, because the result
        // callback reads the slot from there. The market URI is tried first, with the web URL used
        // if no activity handles it.
        view[1].setOnClickListener(v12 -> {
            selectedAd = 1;
            AppSettings.setIntentValue(1);
            try {
                Uri url = Uri.parse("market://details?id=" + packages[selectedAd]);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                resultLauncher.launch(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Uri url = Uri.parse("https://play.google.com/store/apps/details?id=" + packages[selectedAd]);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                resultLauncher.launch(intent);
            }
        });

        view[2].setOnClickListener(v13 -> {
            selectedAd = 2;
            AppSettings.setIntentValue(2);
            try {
                Uri url = Uri.parse("market://details?id=" + packages[selectedAd]);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                resultLauncher.launch(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Uri url = Uri.parse("https://play.google.com/store/apps/details?id=" + packages[selectedAd]);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                resultLauncher.launch(intent);
            }
        });

        view[3].setOnClickListener(v14 -> {
            selectedAd = 3;
            AppSettings.setIntentValue(3);
            try {
                Uri url = Uri.parse("market://details?id=" + packages[selectedAd]);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                resultLauncher.launch(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Uri url = Uri.parse("https://play.google.com/store/apps/details?id=" + packages[selectedAd]);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                resultLauncher.launch(intent);
            }
        });
    }

    /**
     * Starts a load only when no ad is held; the callback keeps the loaded ad, or clears the field
     * on failure.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(this, getResources().getString(R.string.admob_reward_id), adRequest,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(final RewardedAd ad) {
                            rewardedAd = ad;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            rewardedAd = null;
                        }
                    });
        }
    }

    /**
     * Caches the balance once; every later grant adds to this cached value before writing it back.
     */
    private void bindViews() {
        this.coins = RelayPointStore.getRelayPoint();

        ll_header = findViewById(R.id.ll_freepoint);
        tv_message = findViewById(R.id.tv_message);
        iv_buy = findViewById(R.id.buy_premium);
        view[0] = findViewById(R.id.file0);
        view[1] = findViewById(R.id.file1);
        view[2] = findViewById(R.id.file2);
        view[3] = findViewById(R.id.file3);

        ib_cancel = findViewById(R.id.ib_cancel);
        ib_ok = findViewById(R.id.ib_ok);
        ib_oneok = findViewById(R.id.ib_oneok);
    }

    /**
     * The held ad is cleared when it is dismissed or fails to show, because a rewarded ad plays
     * only once. Earning the reward adds 50 (30 becomes 80), saves the balance and finishes with
     * the reward result.
     */
    private void showRewardedAd() {
        if (rewardedAd == null) {
            return;
        }

        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                rewardedAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                rewardedAd = null;
            }
        });

        rewardedAd.show(FreeCoin_Activity.this, rewardItem -> {
            coins += 50;
            RelayPointStore.setRelayPoint(coins);
            Toast.makeText(getApplicationContext(), getString(R.string.getcoin), Toast.LENGTH_SHORT).show();
            finishWithReward();
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.disappear, R.anim.normal_activity);
    }

    /**
     * The rewarded ad starts loading before the layout is set. The result launcher is registered
     * in onCreate, since registration must happen before the activity starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        super.onCreate(savedInstanceState);

        loadRewardedAd();

        setContentView(R.layout.freecoin_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        bindViews();
        // A stored index of 1 skips the confirmation prompt and goes straight to the offers; it is
        // reset to 0, so the skip happens only once.
        if (AppSettings.getFreecoinIndex() == 1) {
            AppSettings.setFreecoinIndex(0);

            tv_message.setVisibility(View.GONE);
            ib_cancel.setVisibility(View.GONE);
            ib_ok.setVisibility(View.GONE);
            ib_oneok.setVisibility(View.VISIBLE);
            ll_header.setVisibility(View.VISIBLE);

            setupAds();
        }

        ib_cancel.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.disappear, R.anim.normal_activity);
        });

        ib_ok.setOnClickListener(view -> {
            tv_message.setVisibility(View.GONE);
            ib_cancel.setVisibility(View.GONE);
            ib_ok.setVisibility(View.GONE);
            ib_oneok.setVisibility(View.VISIBLE);
            ll_header.setVisibility(View.VISIBLE);

            setupAds();
        });

        ib_oneok.setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.disappear, R.anim.normal_activity);
        });

        // grants coins when returning from the store page of the selected app
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),

                result -> {
                    // Runs whatever result the store returns. A stored slot from 0 to 3 marks that
                    // slot, adds 20 coins (40 becomes 60) and saves the flags; the -2 set by
                    // setupAds grants nothing. The screen closes with the reward result either
                    // way.
                    selectedAd = AppSettings.getIntentValue();
                    if (selectedAd > -1 && selectedAd < 4) {
                        installedApp[selectedAd] = 1;
                        coins += 20;
                        RelayPointStore.setRelayPoint(coins);
                        Toast.makeText(getApplicationContext(), getString(R.string.getcoin), Toast.LENGTH_SHORT).show();
                        StringBuilder builder = new StringBuilder();
                        // Writes each flag as one digit, giving the layout that setupAds reads at
                        // indexes 1 to 3.
                        for (int value : installedApp) {
                            String info = String.valueOf(value).trim();
                            builder.append(info);
                        }
                        AppSettings.setInstallApp(builder.toString());
                    }
                    finishWithReward();
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
