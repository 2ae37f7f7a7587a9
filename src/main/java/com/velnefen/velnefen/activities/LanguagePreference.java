/*
 * A ListPreference subclass that adds no behaviour: each of its four constructors forwards its
 * arguments unchanged to the matching ListPreference constructor, so it can be created from code
 * or inflated from preference XML.
 */
package com.velnefen.velnefen.activities;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class LanguagePreference extends ListPreference {
    public LanguagePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public LanguagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LanguagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LanguagePreference(Context context) {
        super(context);
    }
}
