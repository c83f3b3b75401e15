/*
 * Answers whether the device has a connected active network, through a ConnectivityManager kept in
 * a static field.
 */
package com.prilato.captainmajed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker
{
    private static ConnectivityManager connectivityManager;

    /**
     * Called once at start-up by AudioPlayerApplication, since isAvailable takes no Context.
     */
    public static void init(Context context)
    {
        // The application context's service is stored, so the static field keeps no activity
        // alive.
        connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isAvailable()
    {
        // Before init the field is null, so a call here throws NullPointerException.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return ((networkInfo != null) && (networkInfo.isConnected()));
    }
}
