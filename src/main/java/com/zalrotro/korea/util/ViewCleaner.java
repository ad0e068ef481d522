/*
 * Walks a view tree depth-first, clearing the background and image drawable of every view and
 * emptying each group once its children are cleaned.
 */
package com.zalrotro.korea.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Releases a screen's views in onDestroy: drops their drawables and listeners and empties their
 * groups, so the images can be freed before the activity is collected.
 */
public class ViewCleaner {

    public static void clean(View view) {
        if (view == null) return;
        view.setBackground(null);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are cleaned before removeAllViews, because once they are removed they can
            // no longer be reached through the group.
            for (int i = 0; i < group.getChildCount(); i++) {
                clean(group.getChildAt(i));
            }
            // An AdapterView does not support removeAllViews.
            if (!(view instanceof AdapterView)) group.removeAllViews();
        } else {
            // Only views that are not groups lose their click listener; groups keep theirs.
            view.setOnClickListener(null);
        }
    }
}
