/*
 * Keeps the download records of one cache file in an access-ordered LinkedHashMap capped at
 * maxSize, and writes them to and reads them from a binary file. Every setter goes through
 * getOrAdd, so any setter call can add an entry and so evict the least recently used one. getItem
 * never adds an entry and falls back to CacheItem.empty() for an unknown URI. Paths are built from
 * the static directory, which init must set before any path is asked for.
 */
package com.prilato.captainmajed;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file by URI, least recently used first. Adding an item beyond maxSize
 * evicts the least recently used one: its file is deleted and deleteCallback told. Every setState
 * is reported to statusCallback. The downloaded files live in one directory of the app's own
 * storage. The service's main thread and the helper services' worker threads share a map, so its
 * methods are synchronized.
 */
public class AudioCacheMap
{
    public interface CacheDeleteCallback
    {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With maxSize 0, each insertion makes size 1, which exceeds the cap, so removeEldestEntry
     * drops the entry just added.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * A download is written to its path plus this suffix and renamed when complete, so the path
     * itself only ever holds a whole file.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Static, so all maps share one directory; it stays null until init runs.
     */
    private static String directory;

    /**
     * Public fields set after construction; setState and removeEldestEntry read them under this
     * map's lock.
     */
    public CacheStatusListener.CacheStatusCallback statusCallback;
    public CacheDeleteCallback deleteCallback;

    private final int maxSize;
    /**
     * The third argument true selects access order, so get moves an entry to the end as well as
     * put does, and iteration runs from least to most recently used; containsKey does not count as
     * an access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // Called after each put. With maxSize 2, adding a third distinct URI brings size to 3,
            // so the eldest is removed and size returns to 2.
            if (size() <= maxSize)
            {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only an item marked cached has a file to delete; an item evicted before that is
            // dropped from the map and its files are left alone.
            if (item.cached)
            {
                String path = getPath(item);
                // A failed delete is reported through the callback, not thrown, and the entry is
                // evicted either way.
                boolean success = new File(path).delete();
                if (deleteCallback != null)
                {
                    deleteCallback.onDeleted(eldest.getKey(), path, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, CacheDeleteCallback deleteCallback)
    {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Called once at start-up by AudioPlayerApplication: the files go to the app's cache
     * directory, which needs no permission.
     */
    public static void init(Context context)
    {
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * Not synchronized itself: callers hold this map's lock, except read, whose map is not yet
     * shared.
     */
    private CacheItem getOrAdd(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // The fallback is not stored, so asking about an unknown URI neither adds it nor evicts
        // anything; a get on a known URI does make it the most recent.
        return ((item != null) ? item : CacheItem.empty());
    }

    /**
     * Goes through getItem, so an unknown URI gives the empty item's value.
     */
    public boolean isCached(String fromUri)
    {
        return getItem(fromUri).cached;
    }

    public CacheItem.ItemState getState(String fromUri)
    {
        return getItem(fromUri).state;
    }

    public synchronized void setCached(String fromUri, boolean cached)
    {
        getOrAdd(fromUri).cached = cached;
    }

    public synchronized void setProgress(String fromUri, int progress)
    {
        getOrAdd(fromUri).progress = progress;
    }

    public synchronized void setState(String fromUri, CacheItem.ItemState state)
    {
        getOrAdd(fromUri).state = state;
        // The callback runs on the calling thread while this map's lock is still held.
        if (statusCallback != null)
        {
            statusCallback.onStatusChanged(fromUri, state);
        }
    }

    /**
     * Progress is stored before setState fires the status callback, so a callback that reads the
     * item sees the new progress.
     */
    public void setProgressState(String fromUri, int progress, CacheItem.ItemState state)
    {
        setProgress(fromUri, progress);
        setState(fromUri, state);
    }

    /**
     * A new name on every call, with the URI's extension, so a new download never writes over
     * a file that an earlier one left.
     */
    public String makeFileName(String fromUri)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        // The name is the URI's hashCode in hex, an underscore, then System.nanoTime in hex; a URL
        // ending in .mp3 adds ".mp3".
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + Long.toHexString(System.nanoTime());
        // getFileExtensionFromUrl returns an empty string when it finds no extension, and then no
        // dot is added.
        return ((extension.length() > 0) ? name + "." + extension : name);
    }

    public synchronized void setFileName(String fromUri, String fileName)
    {
        getOrAdd(fromUri).fileName = fileName;
    }

    private String getPath(CacheItem item)
    {
        // An empty file name gives an empty path, not the directory itself.
        return ((item.fileName.length() > 0) ? new File(directory, item.fileName).getAbsolutePath() : "");
    }

    /**
     * An empty string when the URI has no file name.
     */
    public String getFilePath(String fromUri)
    {
        return getPath(getItem(fromUri));
    }

    public String getTempPath(String fromUri)
    {
        String path = getFilePath(fromUri);
        // An empty path stays empty, so callers test a single value for both paths.
        return ((path.length() > 0) ? path + TEMP_SUFFIX : "");
    }

    /**
     * The other map's items join this one as its most recent ones, replacing those of the same
     * URI.
     */
    public synchronized void merge(AudioCacheMap other)
    {
        // putAll goes through put, so each incoming item becomes most recent and can evict this
        // map's older entries. The same CacheItem objects end up in both maps.
        synchronized (other)
        {
            items.putAll(other.items);
        }
    }

    /**
     * Writes the items least recently used first, so read restores the same order. Used by
     * AudioCacheSaver and AudioCacheUpdater.
     */
    public synchronized void write(File file) throws IOException
    {
        // FileOutputStream truncates any existing file, and try-with-resources closes the stream
        // even when a write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
        {
            // Format: an int count, then for each item its key, file name, cached flag, state name
            // and progress; read consumes the fields in exactly this order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file. Used by AudioCacheLoader.
     */
    public static AudioCacheMap read(File file) throws IOException
    {
        // A loaded map takes the service's default size, not the size it was written with, and has
        // no delete callback.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            // A count of zero or less reads no items; a file shorter than its count makes readInt
            // or readUTF throw EOFException, an IOException.
            for (int count = in.readInt(); count > 0; count--)
            {
                // Inserting in file order rebuilds the least-to-most-recent order. If the count
                // exceeds the cap, the oldest entries are evicted while loading, and their files
                // are deleted if marked cached, with no callback.
                CacheItem item = cacheMap.getOrAdd(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // valueOf throws IllegalArgumentException, not an IOException, for a state name
                // the enum lacks.
                item.state = CacheItem.ItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        return cacheMap;
    }
}
