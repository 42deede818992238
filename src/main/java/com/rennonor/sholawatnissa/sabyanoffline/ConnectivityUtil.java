/*
 * Static checks that ask ConnectivityManager afresh through AudioApp's context on every call, so
 * each answer reflects the moment of the call and nothing is cached.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The device's network state, as the platform's ConnectivityManager reports it: online, on Wi-Fi,
 * and whether the user lets the app use a metered (cell) network in the background.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AudioApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        // With no active network the NetworkInfo is null, and that counts as offline.
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** False when Data Saver keeps the app off metered networks in the background. */
    public static boolean isAllowedOnCell() {
        // Before Android 7.0 (API 24) there is no Data Saver, so cell use is always allowed there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager().getRestrictBackgroundStatus()
                != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
