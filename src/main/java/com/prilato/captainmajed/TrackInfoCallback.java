/*
 * A one-method callback that receives a track's TrackInfo, or null.
 */
package com.prilato.captainmajed;

/**
 * Gets a track's info on the main thread, or null when its file has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
