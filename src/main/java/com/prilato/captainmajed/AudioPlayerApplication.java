/*
 * Runs once per process, before any activity or service, to set the static state that
 * ConnectivityChecker and AudioCacheMap need.
 */
package com.prilato.captainmajed;

import android.app.Application;

public class AudioPlayerApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ConnectivityChecker.init(this);
        AudioCacheMap.init(this);
    }
}
