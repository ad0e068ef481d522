/*
 * Holds two five-entry tables of resource ids, one of drawables and one of colors, exposed as
 * static final arrays whose elements can still be overwritten.
 */
package com.zalrotro.korea;

import com.zalrotro.korea.phone.zigzagia.R;

public class ResourceIds {

    public final static int[] drawableIds = new int[]{
            R.drawable.btn_color_min_0001, R.drawable.btn_color_back_0001, R.drawable.btn_color_min_0003,
            R.drawable.btn_color_min_0005, R.drawable.btn_color_min_0006
    };

    public final static int[] colorIds = new int[]{
            R.color.letter_num1, R.color.letter_num2, R.color.letter_num3,
            R.color.letter_num4, R.color.letter_num5
    };
}
