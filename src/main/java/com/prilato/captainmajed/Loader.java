/*
 * A Loader serves one load. load registers a local receiver for three AudioCacheService
 * broadcasts, then asks the service to queue the URI. The first matching broadcast, or a refused
 * enqueue, calls finish. finish unregisters the receiver and reports to the listener, so later
 * broadcasts for the same URI reach no one.
 */
package com.prilato.captainmajed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets one track into the audio cache through AudioCacheService and reports the cached file's
 * path. A failure is reported first as onError (-1 the download failed, -3 no connection), and
 * every load ends with onLoaded; its result has no path when the load failed.
 */
public class Loader {

    public interface CallbackListener {
        void onLoaded(LoadResult result);

        void onError(String message, int code);
    }

    /**
     * These action names must match the broadcasts AudioCacheService sends.
     */
    private static final String BROADCAST_PREFIX = "com.prilato.captainmajed.AudioCache.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FROM_URI = "com.prilato.captainmajed.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.prilato.captainmajed.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.prilato.captainmajed.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.prilato.captainmajed.extra.ERROR_MESSAGE";

    private final Context context;
    private final String fromUri;
    private final CallbackListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR names its track by EXTRA_FILE, the others by EXTRA_FROM_URI; broadcasts for
            // other URIs are ignored, so several Loaders can listen at once.
            if (BROADCAST_ERROR.equals(intent.getAction())) {
                if (fromUri.equals(intent.getStringExtra(EXTRA_FILE)))
                    finish(intent.getStringExtra(EXTRA_ERROR_MESSAGE), -1, null);
            } else if (fromUri.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                // ALREADY_IN_CACHE and DOWNLOADED both end here, with the cached path taken from
                // EXTRA_TO_PATH and no error.
                finish(null, 0, intent.getStringExtra(EXTRA_TO_PATH));
            }
        }
    };

    public Loader(Context context, String fromUri, CallbackListener listener) {
        this.context = context;
        this.fromUri = fromUri;
        this.listener = listener;
    }

    /**
     * The receiver is registered first, so no answer to the enqueue can arrive before it listens.
     */
    public void load(AudioCacheService cacheService) {
        IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Nothing is queued without a connection.
        if (!cacheService.enqueueDownload(fromUri, false, false, null))
            finish(context.getString(R.string.no_connection), -3, null);
    }

    /**
     * When there is a message, onError always precedes onLoaded: a download error gives
     * onError(message, -1), then onLoaded with a null path.
     */
    private void finish(String errorMessage, int code, String path) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (errorMessage != null)
            listener.onError(errorMessage, code);
        listener.onLoaded(new LoadResult(path));
    }
}
