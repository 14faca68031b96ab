/*
 * Stand-in for Google Play services, which is not served and needs the Google Play services app
 * of a device. Only the members that the app calls; it talks to no Google server.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * Answers SUCCESS, as a device with Google Play services does.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No dialog: the stand-in has nothing to install or update.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
