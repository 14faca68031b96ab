/*
 * Stand-in for Google Play services, which is not served and needs the Google Play services app
 * of a device. Only the members that the app calls; it talks to no Google server.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
