/*
 * Playlist data plus two ways to produce it: PlaylistLoader reads or writes a private binary file,
 * and PlaylistExpander builds a playlist from parallel string arrays. Both extend Task, whose
 * state goes from PENDING to RUNNING to DONE, or to FAILED or CANCELLED. Cancelling is checked
 * between tracks, so a cancelled run can keep a partial track list.
 */
package com.prilato.captainmajed;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, four fields an expanded playlist copies from the one it
 * replaces, and its tracks.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    /**
     * Starts empty, never null; both the loader and the expander append to it.
     */
    public List<AudioItem> items = new ArrayList<>();

    /**
     * State shared by the loader and the expander. Volatile because the services cancel from the
     * main thread while the work runs on their worker thread.
     */
    abstract static class Task {

        public volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistLoader.LoadState.FAILED;
        }

        /**
         * Returns false, leaving the state alone, when the task was cancelled before it started.
         */
        boolean start() {
            // PENDING, DONE and FAILED all move to RUNNING, so a task can be run again; only
            // CANCELLED blocks it.
            if (isCancelled())
                return false;

            state = PlaylistLoader.LoadState.RUNNING;
            return true;
        }

        void finish() {
            // Only a RUNNING task becomes DONE; a FAILED or CANCELLED state set meanwhile is kept.
            if (isRunning())
                state = PlaylistLoader.LoadState.DONE;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's own storage. The file starts
     * with the time it was saved, which load puts back in timestamp.
     */
    public static class PlaylistLoader extends Task {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by load once the read ends without an exception, even if cancelling cut the track
         * list short, or given to the constructor for save.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. Stops reading tracks once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns at once, leaving playlist and timestamp as they were.
            if (!start())
                return;

            // Layout: a long save time, then six optional strings (id, title, description, author,
            // artwork, category), then an int track count, then four optional strings per track.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                Playlist loaded = new Playlist();
                loaded.id = read(in);
                loaded.title = read(in);
                loaded.description = read(in);
                loaded.author = read(in);
                loaded.artwork = read(in);
                loaded.category = read(in);

                // A count of 0 or less reads no tracks; cancelling mid-loop leaves the rest
                // unread, and the shorter list is still kept.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--)
                    loaded.items.add(new AudioItem(read(in), read(in), read(in), read(in)));

                // Replaced only after the header and tracks read without error, so a failed load
                // keeps the previous playlist.
                playlist = loaded;
            } catch (IOException e) {
                // FAILED is set before rethrowing, so the task shows the failure too; a truncated
                // file ends here as an EOFException.
                state = LoadState.FAILED;
                throw e;
            }

            // Leaves CANCELLED in place if cancel came during the read.
            finish();
        }

        /**
         * Writes the whole playlist, and records now as its save time.
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, save skips start(), so it runs even on a cancelled task and overwrites
            // that state.
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();

            // MODE_PRIVATE replaces any earlier file of that name.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                // Requires a playlist, given to the constructor or set by an earlier load.
                write(out, playlist.id, playlist.title, playlist.description, playlist.author, playlist.artwork, playlist.category);
                out.writeInt(playlist.items.size());

                for (AudioItem item : playlist.items)
                    write(out, item.file, item.title, item.description, item.trackType);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }

            finish();
        }

        /**
         * Returns null until a load ends without an exception, unless a playlist was passed to the
         * constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private static String read(DataInputStream in) throws IOException {
            // A false flag reads back as null without consuming any string bytes.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void write(DataOutputStream out, String... values) throws IOException {
            for (String value : values) {
                // The flag comes before each value; writeUTF throws UTFDataFormatException when a
                // string's encoded form exceeds 65535 bytes.
                out.writeBoolean(value != null);
                if (value != null)
                    out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist of the given id and title, the four fields set on the expander, and one
     * track per entry of the arrays handed to addTracks.
     */
    public static class PlaylistExpander extends Task {

        /**
         * Copied into the playlist only by build, so they must be set before it.
         */
        public String description;
        public String author;
        public String artwork;
        public String category;
        /**
         * Every build call returns this same instance.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * The four arrays run in parallel: file URL, title, description and track type of each
         * track. Stops adding tracks once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander adds nothing, and a second call appends after the first. The
            // other arrays must be at least as long as files, or ArrayIndexOutOfBoundsException is
            // thrown.
            if (start())
                for (int i = 0; i < files.length && !isCancelled(); i++)
                    playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));

            return this;
        }

        /**
         * On a cancelled expander the playlist, possibly partial, is still returned and the state
         * stays CANCELLED. Without addTracks the state stays PENDING, as finish acts only on
         * RUNNING.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            finish();

            return playlist;
        }

        /**
         * May be called from another thread; the volatile write is seen by the addTracks loop at
         * its next check.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
