/*
 * Immutable values for one picker row; DictionaryAdapter reads type to show the lock, name as the
 * label and checked for the box.
 */
package com.zalrotro.korea.dictionary;

/**
 * One row of the dictionary picker. Type 1 is a locked level, type 2 an unlocked one.
 */
public class DictionaryItem {
    final int type;
    final int icon;
    final String name;
    final String description;
    final boolean checked;

    public DictionaryItem(int type, int icon, String name, String description, boolean checked) {
        this.type = type;
        this.icon = icon;
        this.name = name;
        this.description = description;
        this.checked = checked;
    }
}
