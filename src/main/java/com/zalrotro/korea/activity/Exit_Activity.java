/*
 * Shows a dimmed confirmation popup whose text and images depend on the activity-result code
 * stored in AppSettings. It can also show an ad image that opens a stored link. Code 2 gets the
 * exit wording; any other code gets the alternate wording, and when the relay point balance is
 * below 1 only the hint button is left. All three buttons close with the same slide animation:
 * cancel returns RESULT_CANCELED, while ok and hint return RESULT_OK. Tapping the ad opens the
 * link and sets the new-app flag, which keeps the ad hidden in later popups.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import android.widget.TextView;

import com.zalrotro.korea.storage.AppSettings;
import com.zalrotro.korea.storage.RelayPointStore;
import com.zalrotro.korea.phone.zigzagia.R;
import com.zalrotro.korea.util.WordDataHelper;

public class Exit_Activity extends Activity {
    private ImageView iconImage, titleImage;
    private TextView tv_msg;

    /**
     * Wires the three buttons first, then picks the message and images from act_no; the buttons
     * must be found before the branch below, because it changes their visibility.
     */
    private void showContent(int act_no) {
        ImageButton ib_cancel = findViewById(R.id.ib_cancel);
        ib_cancel.setOnClickListener(v1 -> {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        });
        ImageButton ib_ok = findViewById(R.id.ib_ok);
        ib_ok.setOnClickListener(v12 -> {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        });
        ImageButton ib_hint = findViewById(R.id.ib_hint);
        ib_hint.setOnClickListener(v13 -> {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        });
        iconImage = findViewById(R.id.iv_exit_icon);
        titleImage = findViewById(R.id.iv_exit_title);
        tv_msg = findViewById(R.id.tv_exit_msg);

        String msg;
        if (act_no == 2) {
            msg = this.getString(R.string.dialog_exit_msg);
            titleImage.setBackgroundResource(R.drawable.img_popup_relay_text);
            iconImage.setBackgroundResource(R.drawable.img_popup_relay_icn);
        } else {
            // With fewer than 1 point, ok and cancel are removed, so hint is the only button left,
            // and it still returns RESULT_OK.
            if (RelayPointStore.getRelayPoint() < 1) {
                msg = this.getString(R.string.needpause);
                ib_hint.setVisibility(View.VISIBLE);
                ib_ok.setVisibility(View.GONE);
                ib_cancel.setVisibility(View.GONE);

            } else msg = this.getString(R.string.sokdam_exit_msg);
            titleImage.setBackgroundResource(R.drawable.img_popup_sokdam_text);
            iconImage.setBackgroundResource(R.drawable.girl2);
        }

        titleImage.setVisibility(View.VISIBLE);
        tv_msg.setVisibility(View.VISIBLE);
        tv_msg.setText(msg);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Called here so the slide animation also plays when the popup opens.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

        ImageView view_AD = findViewById(R.id.ad_view_app);

        // The ad stays hidden unless the new-app flag is unset and the stored link does not end
        // with this app's package name (compared ignoring case). For a package name of 20
        // characters, the link's last 20 characters are compared. A link shorter than the package
        // name makes substring throw, which lands in the catch and hides the view.
        boolean hideAd = true;
        try {
            if (!AppSettings.isNewappInstall()) {
                String packagename = this.getPackageName();
                int plen = packagename.length();
                String ad_newlink = AppSettings.getAdNewlinkpage();
                int last = ad_newlink.length();
                String linkTail = ad_newlink.substring(last - plen, last);
                if (!linkTail.equalsIgnoreCase(packagename)) {
                    hideAd = false;
                    view_AD.setVisibility(View.VISIBLE);
                    WordDataHelper.showAdImage(view_AD);
                }
            }
        } catch (Exception e) {
            view_AD.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // Covers the cases where no exception was thrown but one of the checks kept the ad hidden.
        if (hideAd) view_AD.setVisibility(View.GONE);
        // The stored activity-result code decides which message showContent shows.
        int act_no = AppSettings.getActivityResult();
        showContent(act_no);

        // The new-app flag is set even when no activity can open the link, so the ad is not shown
        // on later popups either way.
        view_AD.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.getAdNewlinkpage())));
            } catch (ActivityNotFoundException e) {
                // nothing to do
            }
            AppSettings.setNewappInstall(true);
        });

    }

}
