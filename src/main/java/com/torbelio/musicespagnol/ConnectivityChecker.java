package com.torbelio.musicespagnol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public final class ConnectivityChecker {
    //application context, handed on by AudioCacheService.onCreate
    static Context context;

    /**
     * context must be set before the first call; it is read without a null check. With no active
     * network the result is false.
     */
    public static boolean isOnline() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
