/*
 * Turns DictionaryItem entries into picker rows: the base ArrayAdapter holds the list and hands
 * items by position to getView, which reuses or inflates a row and sets its name, lock image and
 * check box.
 */
package com.zalrotro.korea.dictionary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotro.korea.phone.zigzagia.R;

import java.util.List;

/**
 * Draws the dictionary picker's rows: the level name, a lock on locked levels, and the checked
 * box on the selected one.
 */
public class DictionaryAdapter extends ArrayAdapter<DictionaryItem> {
    private final int layout;

    public DictionaryAdapter(Context context, int layout, List<DictionaryItem> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row arrives as convertView; inflating with attach set to false leaves adding
        // the row to the parent to the list itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        DictionaryItem item = getItem(position);
        ((TextView) row.findViewById(R.id.tv_dicsel_name)).setText(item.name);
        ImageView lock = row.findViewById(R.id.iv_dicsel_lock);
        // Rows are reused, so the lock is cleared for every unlocked item; otherwise a recycled
        // row would keep the lock of another level.
        if (item.type == 1) lock.setImageResource(android.R.drawable.ic_lock_lock);
        else lock.setImageDrawable(null);
        ((CheckBox) row.findViewById(R.id.word_check)).setChecked(item.checked);
        return row;
    }
}
