/*
 * Answers connectivity questions through static methods, using the application context stored by
 * init, which must run before isWifi or isConnected. Both ask the ConnectivityManager for the
 * active network on every call, so nothing is cached, and a missing manager reads as no network.
 */
package com.fennenix.maneledemanele;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, asked without a Context. init gives it the application context.
 */
final class NetworkState {

    private static Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        // Keeping the application context instead of the caller's avoids holding an activity in a
        // static field.
        appContext = context.getApplicationContext();
    }

    /**
     * The active network is connected and is Wi-Fi.
     */
    static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Some network is active and connected.
     */
    static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }
}
