/*
 * Image view that fills the measured width and derives its height from the drawable's aspect
 * ratio. With no drawable it measures zero by zero, and if measuring throws it falls back to
 * normal measuring.
 */
package com.zalrotro.korea.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ResizeImageView extends AppCompatImageView {

    public ResizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

//- onMeasure() 오버라이드 — 드로어블이 없으면 (0,0).
//    있으면 width = 측정 스펙 크기, height = width × ih ÷ iw.
//    Exception 발생 시 keepAspectRatio=false 후 super.onMeasure() 호출.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        try {
            Drawable d = getDrawable();

            if(d == null) {
                setMeasuredDimension(0, 0);
            } else {
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                // The integer math multiplies before dividing: a width of 600 with a 400×300
                // drawable gives 300*600/400 = 450. A zero intrinsic width throws
                // ArithmeticException, which leads to the fallback.
                setMeasuredDimension(width, d.getIntrinsicHeight() * width / d.getIntrinsicWidth());
            }
        } catch (Exception e) {
            keepAspectRatio = false;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    public boolean keepAspectRatio = true;
}
