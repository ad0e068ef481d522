package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.phone.zigzagia.R;

/**
 * Dialog that offers to install the Google text-to-speech engine from the store.
 */
public class TTSInstall_Activity extends Activity
{

    private void finishWithOk()
    {
        // -1 is RESULT_OK.
        this.setResult(-1);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Flag 2 is FLAG_DIM_BEHIND. The window behind is darkened by half. It is set before the
        // content view.
        layoutParams.flags = 2;
        layoutParams.dimAmount = (float)0.5;
        this.getWindow().setAttributes(layoutParams);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ttsinstall_activity);

        ImageButton ibCancel = this.findViewById(R.id.ib_cancel);
        ImageButton ibOk = this.findViewById(R.id.ib_ok);
        ibOk.setOnClickListener(
                v -> {
                    ((ZalrotroApplication)ZalrotroApplication.getInstance()).registerPackageReceiver();
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    // The store runs in its own task, because this activity finishes right after.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id="+"com.google.android.tts"));
                    this.startActivity(intent);
                    this.finishWithOk();
                }
        );
        // Cancel sets no result, so the caller receives RESULT_CANCELED.
        ibCancel.setOnClickListener(
                v -> this.finish()
        );
    }
}
