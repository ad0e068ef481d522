/*
 * Shows a dimmed, dialog-style prompt to install a text-to-speech engine. OK asks the application
 * to register its package receiver, opens the store page in a new task and finishes with
 * RESULT_OK. Cancel just finishes, which leaves the default cancelled result.
 */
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

public class TTSInstall_Activity extends Activity
{

    /**
     * Lets the caller's result handler tell an accepted prompt from a cancelled one.
     */
    private void finishWithOk()
    {
        this.setResult(RESULT_OK);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The window behind is darkened by half. It is set before the content view.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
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
                    // The store page opens in its own task, and this prompt finishes right after
                    // launching it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id="+"com.google.android.tts"));
                    this.startActivity(intent);
                    this.finishWithOk();
                }
        );
        ibCancel.setOnClickListener(
                v -> this.finish()
        );
    }
}
