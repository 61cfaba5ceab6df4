/*
 * Reports whether the device has an active network that is both available and connected, asking
 * ConnectivityManager for it three times.
 */
package it.obtero.obtero;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtils {
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected());
    }
}
