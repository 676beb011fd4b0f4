package com.bridefen.mobilelegend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online
 */
public class ConnectivityChecker {
    /**
     * Set by AudioCacheService.onCreate; the application context, so no activity is held
     */
    static Context context;

    /**
     * Whether the system reports a connected network
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
