/*
 * A started, unbound service that plays one local file at a time with a single MediaPlayer and,
 * when a track ends, moves on to the next cached track of the current playlist. play and the
 * PlaylistManager callbacks write the static playlist field from any thread. playNext copies it
 * into a local once, so the whole search uses the same list. The playing track's URL is kept so
 * playNext can find its position.
 */
package com.prilato.captainmajed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays tracks. The PlaylistManagers tell it when a playlist is loaded or expanded, so the
 * playlist of the playing track stays current.
 */
public class AudioService extends Service {

    /** The playlist that the playing track belongs to, or null. */
    static volatile Playlist playlist;

    /**
     * A loaded playlist replaces the one with its id.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        if (isCurrent(loaded))
            playlist = loaded;
    }

    /**
     * Called with the playlist an expansion replaces, which is dropped.
     */
    static void onPlaylistExpanded(Playlist replaced) {
        if (isCurrent(replaced))
            playlist = null;
    }

    private static boolean isCurrent(Playlist other) {
        Playlist current = playlist;
        // Compares by id, not identity, so a reloaded copy of the same playlist counts as current.
        return current != null && current.id.equals(other.id);
    }

    private static final String EXTRA_FILE = "com.prilato.captainmajed.AudioService.extra.FILE";
    private static final String EXTRA_PATH = "com.prilato.captainmajed.AudioService.extra.PATH";

    MediaPlayer player;
    /** The URL of the playing track. */
    private String file;

    /**
     * Plays the cached file (path) of a track (its URL, file) of this playlist, which becomes the
     * current one.
     */
    static void play(Context context, Playlist playing, String file, String path) {
        // Set before the start command, so playNext sees this playlist when the track ends.
        playlist = playing;
        context.startService(new Intent(context, AudioService.class).putExtra(EXTRA_FILE, file).putExtra(EXTRA_PATH, path));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playFile(intent.getStringExtra(EXTRA_FILE), intent.getStringExtra(EXTRA_PATH));
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    private void playFile(String file, String path) {
        if (player == null) {
            player = new MediaPlayer();
            // Created once and reused for every track; the completion listener runs on the main
            // thread, where the player was made.
            player.setOnCompletionListener(mediaPlayer -> playNext());
        }
        this.file = file;
        try {
            // reset returns the player to its idle state, so a new source can be set whatever it
            // was doing.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            // A file that cannot be opened stops the whole service, and onDestroy releases the
            // player.
            stopSelf();
        }
    }

    /**
     * Goes on with the next track of the current playlist that is already in the cache, else
     * stops.
     */
    private void playNext() {
        Playlist current = playlist;
        AudioCacheMap cache = current == null ? null : AudioCacheService.findCache(Audioplayer.getCacheFileName(current.id));
        if (cache != null) {
            // With tracks A, B, C, B playing and only A and C cached, the flag turns true after B,
            // so C plays next; A is never chosen because the search does not wrap around.
            boolean after = false;
            for (AudioItem item : current.items) {
                if (after && cache.isCached(item.file)) {
                    playFile(item.file, cache.getFilePath(item.file));
                    return;
                }
                // The flag is updated after the check, so the playing track itself is never
                // picked.
                after = after || item.file.equals(file);
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (player != null)
            player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
