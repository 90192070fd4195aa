/*
 * A static connectivity check that uses the application context, so callers need no Context of
 * their own.
 */
package com.kevin.o.chriss.offlinee;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    // True when the device has a connected network now
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) OfflineeApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This returns null when there is no default network, which counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
