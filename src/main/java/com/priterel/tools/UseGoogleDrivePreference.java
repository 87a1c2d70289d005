/*
 * A checkbox setting that, when ticked, checks that Google Play Services is present, stores the
 * USE_GOOGLE_DRIVE flag in the default shared preferences and starts a GoogleSyncHelper
 * connection. If the services are missing, a notice is shown and the box is unticked again. A
 * connection failure that has a resolution launches it from the activity captured in onBindView
 * and schedules a reconnect three minutes later. A failure without one unticks the box and shows
 * the Play Services error dialog. Both failure paths use the activity field, which is set only
 * once the view has been bound.
 */
package com.priterel.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.priterel.SettingsConstants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

public class UseGoogleDrivePreference extends CheckBoxPreference {
    private static final String TAG = "GoogleDrivePreference";

    /**
     * Identifies the resolution request in the result delivered back to the activity.
     */
    private static final int REQUEST_CODE_RESOLUTION = 3;

    private Activity activity;

    public UseGoogleDrivePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        // The superclass toggles and persists the checked state first, so isChecked below reports
        // the value after this click, and unticking does nothing more here.
        super.onClick();

        if (isChecked()) {
            int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
            if (availability != ConnectionResult.SUCCESS) {
                new AlertDialog.Builder(getContext())
                        .setMessage("To enable this feature, please install Google Play Services")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

                // Reverting the box after the notice keeps the stored checked state false when the
                // services are unavailable.
                setChecked(false);
            }
            else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(SettingsConstants.USE_GOOGLE_DRIVE, true);
                editor.apply();

                // The one-element array lets the listener, which is built before the helper
                // exists, reach the helper later; the slot is filled just after connect is called.
                final GoogleSyncHelper[] helpers = new GoogleSyncHelper[1];

                GoogleSyncHelper helper = new GoogleSyncHelper(getContext(), new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        if (connectionResult.hasResolution()) {
                            try {
                                connectionResult.startResolutionForResult(activity, REQUEST_CODE_RESOLUTION);
                                Handler handler = new Handler();
                                // The delay is 3 * 60 * 1000 = 180000 ms, so the connection is
                                // retried three minutes after the resolution screen opens,
                                // whatever its outcome.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        helpers[0].connect();
                                    }
                                }, 3 * 60 * 1000);
                            } catch (IntentSender.SendIntentException e) {
                                Log.e(TAG, "Exception while starting resolution activity", e);
                            }
                        }
                        else {
                            // With no resolution the feature cannot work, so the box is turned
                            // back off before the error is shown.
                            setChecked(false);

                            int errorCode = connectionResult.getErrorCode();
                            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 0);
                            dialog.show();
                        }
                    }
                });

                helper.connect();

                helpers[0] = helper;
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        try {
            // Captures the hosting activity from the bound view's context. If the cast fails, the
            // stack trace is printed and the field keeps its previous value.
            activity = (Activity)view.getContext();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
