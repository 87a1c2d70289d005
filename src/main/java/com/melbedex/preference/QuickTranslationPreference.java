/*
 * Checkbox preference that, when switched on, opens a file dialog for picking a StarDict index
 * file, stores the chosen file's absolute path under the quick-dictionary key, and then refreshes
 * the fast dictionary. The refresh also runs on every click, so switching the box off takes effect
 * too.
 */
package com.melbedex.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.priterel.SettingsConstants;
import com.priterel.tools.ObjectsFactory;
import com.priterel.tools.OpenFileDialog;
import com.priterel.tools.OpenStarDictDialog;
import com.priterel.tools.RequestPermissionActivity;

import java.io.File;

public class QuickTranslationPreference extends CheckBoxPreference {

    private final RequestPermissionActivity requestPermissionActivity;

    public QuickTranslationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The hosting context must be a RequestPermissionActivity, since the dialog is shown
        // through it; any other context makes this cast throw ClassCastException.
        requestPermissionActivity = (RequestPermissionActivity)context;
    }

    @Override
    protected void onClick() {
        super.onClick();


        // super.onClick has already toggled the state, so this is true only when the user has just
        // switched the box on.
        if (this.isChecked()) {
            final OpenFileDialog dialog = new OpenStarDictDialog(this.getContext());

            String val = getSharedPreferences().getString(SettingsConstants.QUICK_STARDICT_IDX, null);
            if (val != null) {
                // A previously stored index path makes the dialog open in the folder that holds
                // that file.
                File file = new File(val).getParentFile();
                if (file.exists())
                    dialog.setCurrentPath(file.getAbsolutePath());
            }

            dialog.show(requestPermissionActivity, false);

            dialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
                @Override
                public void onSelectedFile(File selectedFile) {
                    SharedPreferences.Editor editor = getSharedPreferences().edit();
                    editor.putString(SettingsConstants.QUICK_STARDICT_IDX, selectedFile.getAbsolutePath());
                    editor.apply();
                    ObjectsFactory.updateFastStarDictionary(getContext());
                }
            });
        }

        ObjectsFactory.updateFastStarDictionary(this.getContext());
    }
}
