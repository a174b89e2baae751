/*
 * Holds a static network check: it returns true when the active network is connected or
 * connecting, and false when there is no active network.
 */
package com.welveren.accatracker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class utilities {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
