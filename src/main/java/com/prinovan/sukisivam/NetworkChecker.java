/*
 * Reports whether the active network is connected, using an application context stored by
 * setContext; until that call it always answers false.
 */
package com.prinovan.sukisivam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void setContext(Context context) {
        // Only the application context is kept, so no activity is held here.
        appContext = context.getApplicationContext();
    }

    static boolean isAvailable() {
        if (null == appContext) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (null != manager) ? manager.getActiveNetworkInfo() : null;
        return (null != info) && info.isConnected();
    }
}
