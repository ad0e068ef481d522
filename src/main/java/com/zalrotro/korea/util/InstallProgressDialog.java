/*
 * Shows a full-screen translucent dialog over a half-dimmed background, filled from the
 * file_copy_dialog layout, which the user cannot cancel.
 */
package com.zalrotro.korea.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrotro.korea.phone.zigzagia.R;

public class InstallProgressDialog extends Dialog
{
    private final int mode;
    public InstallProgressDialog(Context context, int mode)
    {
        super(context, android.R.style.Theme_Translucent);
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title feature must be removed before setContentView, because Android rejects window
        // feature requests once content is added. dimAmount 0.5 darkens the screen behind by half.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        this.getWindow().setAttributes(lpWindow);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_copy_dialog);
        setCancelable(false);

        TextView txtTitle = findViewById(R.id.progress_title);
        TextView txtMsg = findViewById(R.id.progress_msg);

        // Only mode 0 sets the install title and message. Any other mode keeps whatever text the
        // layout defines.
        if (mode == 0) {
            txtTitle.setText(R.string.dialog_install_title);
            txtMsg.setText(R.string.dialog_install_msg);
        }
    }
}
