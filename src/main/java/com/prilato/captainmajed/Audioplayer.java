/*
 * Base activity that shows one playlist and links it to the audio cache and the player. onCreate
 * registers for its PlaylistManager's broadcasts, starts and binds AudioCacheService, and either
 * shows the manager's current playlist or asks for the saved file; a NOT_LOADED answer leads to
 * expansion from the resource arrays. The playlist and the cache service both arrive
 * asynchronously, so switchCacheFile is called from both sides and acts only once both are
 * present. Taps go through Loader to AudioService, and long presses read metadata on a background
 * thread before the subclass callbacks fill the info dialog.
 */
package com.prilato.captainmajed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The screen of every Audioplayer_<digits>_<hash> activity: its playlist's tracks in a grid. A tap
 * gets the track into the audio cache and plays it; a long press shows the track's info in dialog
 * 2, which closes itself when its countdown ends. Each screen names its own PlaylistManager, its
 * playlist's four arrays and its own callbacks.
 */
public abstract class Audioplayer extends Activity {

    private static final String EXTRA_PREFIX = "com.prilato.captainmajed.PlaylistManager.extra.";
    /**
     * Five seconds: startCountdown dismisses dialog 2 this long after it is called.
     */
    private static final long COUNTDOWN_MILLIS = 5000;

    /**
     * Set by a load listener's onError and shown by onAudioLoaded when no path comes back.
     */
    String errorMessage;
    /**
     * Filled by the subclass callbacks and read by updateViewVisibility.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** True once the info fields hold a track's info; dialog 2 is only built then. */
    boolean trackInfoReady;

    Playlist playlist;
    AudioCacheService cacheService;
    private final int titleId;
    private final int[] arrayIds;
    private final TrackAdapter adapter = new TrackAdapter();
    private View infoView;
    /**
     * Bound to the main looper, so the countdown's dismissDialog runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable countdown = () -> dismissDialog(2);

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching on the suffix serves whichever action prefix the subclass uses; LOADED and
            // EXPANDED both read the manager's current playlist again.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
                expandPlaylist();
            else
                showPlaylist(getCurrentPlaylist());
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // An unchecked cast that expects AudioCacheService's onBind to return a ServiceBinder.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Covers the case where the playlist was shown before the connection was made.
            switchCacheFile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's process goes away unexpectedly, not on unbindService.
            cacheService = null;
        }
    };

    /** The playlist's title and its four arrays: files, titles, descriptions and track types. */
    Audioplayer(int titleId, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        this.titleId = titleId;
        // Kept in this order because expandPlaylist sends indexes 0 to 3 as the FILES, TITLES,
        // DESCRIPTIONS and TRACK_TYPES extras.
        this.arrayIds = new int[] { filesId, titlesId, descriptionsId, trackTypesId };
    }

    /** The PlaylistManager's current playlist and its LOAD intent. */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Intent createLoadIntent(String filename);

    abstract String getActionPrefix();

    /** The screen's own callbacks: load listener, track-info callback, item-only info, error toast. */
    abstract Loader.CallbackListener createLoadListener(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    abstract Runnable createItemInfoRunnable(AudioItem item);

    abstract Runnable createInfoErrorRunnable();

    /** The cache file of the playlist with this id; AudioService reads it too. */
    static String getCacheFileName(String playlistId) {
        // An id of abc gives abc.cache.
        return playlistId + ".cache";
    }

    private String getPlaylistFileName() {
        // The simple class name gives each screen its own playlist file, and expandPlaylist uses
        // the same name as the playlist id.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);
        infoView = getLayoutInflater().inflate(R.layout.track_info, null);

        IntentFilter filter = new IntentFilter();
        // The three answers the PlaylistManager may send, each prefixed like its own actions.
        for (String event : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
            filter.addAction(getActionPrefix() + "broadcast." + event);
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts that add CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so downloads go on when the screen is left.
        startService(new Intent("com.prilato.captainmajed.AudioCache.action.START", null, this, AudioCacheService.class));
        // BIND_AUTO_CREATE creates the service if needed; onDestroy releases the binding.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        Playlist current = getCurrentPlaylist();
        // A playlist the manager already holds is shown at once, without reading the file again.
        if (current != null)
            showPlaylist(current);
        else
            startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        // The pending countdown is removed so it cannot act on the dialogs of a destroyed
        // activity.
        stopCountdown();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: a playlist of id and title only becomes current, and the PlaylistManager
     * expands it from the arrays and saves it, so the next start loads the saved file.
     */
    private void expandPlaylist() {
        // Set first, so getCurrentPlaylist is non-null while the expansion runs.
        setCurrentPlaylist(new Playlist.PlaylistExpander(getClass().getSimpleName(), getString(titleId)).build());
        // The LOAD intent already names the PlaylistManager and the file.
        Intent intent = createLoadIntent(getPlaylistFileName()).setAction(getActionPrefix() + "action.EXPAND");
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrayIds[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrayIds[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrayIds[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrayIds[3]);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void showPlaylist(Playlist playlist) {
        // Stored before notifyDataSetChanged, because the adapter reads this field for its count
        // and its rows.
        this.playlist = playlist;
        setTitle(playlist.title);
        adapter.notifyDataSetChanged();
        switchCacheFile();
    }

    private void switchCacheFile() {
        if (cacheService != null && playlist != null)
            cacheService.switchCurrentFile(getCacheFileName(playlist.id));
    }

    void onTrackClick(AudioItem item) {
        // The listener built for this item carries it to onAudioLoaded when the load finishes.
        new Loader(this, item.file, createLoadListener(item)).load(cacheService);
    }

    void onAudioLoaded(AudioItem item, LoadResult result) {
        // A null path means the load gave no file; the toast then shows the last message an error
        // callback kept.
        if (result.path != null)
            AudioService.play(this, playlist, item.file, result.path);
        else
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Dialog 3 shows while the info is read from the cached file off the main thread. A track with
     * no cached file shows its own title and description.
     */
    void onTrackLongClick(AudioItem item) {
        showDialog(3);
        // Requires cacheService to be bound by the time a long press happens.
        if (!cacheService.isCached(item.file)) {
            createItemInfoRunnable(item).run();
            return;
        }
        // The path and callbacks are taken on the main thread before the worker starts, so the
        // worker uses only its own locals.
        String path = cacheService.getItemPath(item.file);
        TrackInfoCallback callback = createTrackInfoCallback(item);
        Runnable onError = createInfoErrorRunnable();
        new Thread(() -> {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                retriever.release();
                // If the file has none of the three tags, the callback gets null instead of an
                // empty TrackInfo.
                TrackInfo info = (artist == null && album == null && genre == null) ? null : new TrackInfo(artist, album, genre);
                // Posted back to the UI thread, because the callback fills fields and views.
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught as well, since setDataSource can throw
                // IllegalArgumentException for a path it cannot use.
                runOnUiThread(onError);
            }
        }).start();
    }

    void stopCountdown() {
        handler.removeCallbacks(countdown);
    }

    void startCountdown() {
        // Removing first restarts the timer instead of stacking it, so two calls still close the
        // dialog once, five seconds after the second call.
        stopCountdown();
        handler.postDelayed(countdown, COUNTDOWN_MILLIS);
    }

    /** Fills dialog 2's rows from the info fields and hides the empty ones. */
    void updateViewVisibility() {
        int[] rows = { R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_comment, R.id.info_description };
        String[] values = { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription };
        for (int i = 0; i < rows.length; i++) {
            TextView value = infoView.findViewById(rows[i]);
            // The row is the value's parent, so a null or empty value hides the whole row, not
            // just its text.
            value.setText(values[i]);
            ((View) value.getParent()).setVisibility(values[i] == null || values[i].isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Returning null makes showDialog show nothing. Once created, the dialog is kept and
        // reused, so this check matters only before the first creation; later shows display the
        // shared infoView with its refilled rows.
        if (id == 2 && trackInfoReady)
            return new AlertDialog.Builder(this).setView(infoView).create();
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return null;
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.audioplayer_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Listeners are set again on every bind, so a recycled row always acts on the item now
            // at its position.
            final AudioItem item = playlist.items.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            holder.itemView.setOnClickListener(view -> onTrackClick(item));
            holder.itemView.setOnLongClickListener(view -> {
                onTrackLongClick(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            // With no playlist yet, the grid is empty until showPlaylist runs.
            return playlist == null ? 0 : playlist.items.size();
        }
    }
}
