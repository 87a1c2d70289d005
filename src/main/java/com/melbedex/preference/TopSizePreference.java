/*
 * Preference row that opens a dialog with a number picker for choosing how many words the top list
 * shows. The picker starts at the stored value or the resource default. Pressing OK saves the
 * choice to shared preferences and also passes it to ObjectsFactory, so it applies at once.
 */
package com.melbedex.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.priterel.SettingsConstants;
import com.priterel.libs.R;
import com.priterel.tools.ObjectsFactory;

public class TopSizePreference extends Preference implements Preference.OnPreferenceClickListener {

    public TopSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onPreferenceClick( Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final NumberPicker picker = new NumberPicker(getContext());

        // Allowed counts run from 0 to 300 inclusive.
        picker.setMaxValue( 300);
        picker.setMinValue(0);

        builder.setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = getSharedPreferences().edit();
                        editor.putInt(SettingsConstants.WORDS_IN_TOP, picker.getValue());
                        editor.apply();

                        ObjectsFactory.updateTopSetting(picker.getValue());
                    }
                });

        AlertDialog dialog = builder.create();
        // When no value has been stored yet, the DEFAULT_TOP integer resource sets the starting
        // position.
        picker.setValue(getSharedPreferences().getInt(SettingsConstants.WORDS_IN_TOP, getContext().getResources().getInteger(R.integer.DEFAULT_TOP)));

        // Blocking descendant focus keeps the picker's text field from taking focus, so the soft
        // keyboard stays closed and the value changes only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        dialog.show();

        // Returning true reports that the click has been handled.
        return true;
    }
}
