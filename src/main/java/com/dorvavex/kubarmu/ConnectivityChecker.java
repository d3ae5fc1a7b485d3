/*
 * Keeps a single ConnectivityManager in a static field and asks it for the active network on each
 * call.
 */
package com.dorvavex.kubarmu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network. The components that ask start by handing it
 * a context through init, so whichever starts first makes it work.
 */
final class ConnectivityChecker {
    private static volatile ConnectivityManager connectivityManager;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        // Taken from the application context rather than the caller's, so the stored manager does
        // not hold on to the caller itself.
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        // Before init has run the manager is null and the answer is false, the same as when there
        // is no active network.
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
