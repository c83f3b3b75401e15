/*
 * IntentService worker that fetches one URL per request into a temp file beside the target, and
 * renames it into place only when complete. Requests run one at a time on the service's worker
 * thread. CANCEL is recorded on the main thread in cancelTimes and checked before connecting,
 * after every buffer and once after the copy. Every result goes out as a local broadcast in the
 * default category.
 */
package com.prilato.captainmajed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request at a time, sending the Accept
 * header it is given and refusing the unacceptable MIME types. Every answer (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries all the request's extras, so AudioCacheService
 * can tell the cache file and the autoplay intent it was started with.
 */
public class FileDownloader extends IntentService
{
    /**
     * Action of the request that cancels downloads of EXTRA_FROM_URI requested at or before its
     * EXTRA_TIMESTAMP.
     */
    private static final String FILE_DOWNLOADER_ACTION_CANCEL = "com.prilato.captainmajed.FileDownloader.action.CANCEL";
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED = "com.prilato.captainmajed.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADING = "com.prilato.captainmajed.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = "com.prilato.captainmajed.FileDownloader.broadcast.PROGRESS";
    private static final String FILE_DOWNLOADER_BROADCAST_CANCELLED = "com.prilato.captainmajed.FileDownloader.broadcast.CANCELLED";
    private static final String FILE_DOWNLOADER_BROADCAST_ERROR = "com.prilato.captainmajed.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.prilato.captainmajed.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.prilato.captainmajed.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.prilato.captainmajed.extra.ACCEPT_HEADER";
    /**
     * Time the request was made, compared against cancelTimes; when missing it reads as 0.
     */
    private static final String EXTRA_TIMESTAMP = "com.prilato.captainmajed.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.prilato.captainmajed.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.prilato.captainmajed.extra.ERROR_MESSAGE";
    /**
     * Added to PROGRESS only: the bytes written so far, and the Content-Length, which is -1 when
     * the server sends none.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.prilato.captainmajed.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.prilato.captainmajed.extra.TOTAL_BYTES";

    /**
     * The time of the last CANCEL for each URI. It stops the downloads of that URI requested
     * before it, running or queued, but not a later one.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here on the main thread, since the worker thread may be busy with the download
        // to stop. The queued CANCEL is then ignored by onHandleIntent.
        if ((intent != null) && (FILE_DOWNLOADER_ACTION_CANCEL.equals(intent.getAction())))
        {
            // EXTRA_FROM_URI must be present, as ConcurrentHashMap takes no null keys. A CANCEL
            // without a timestamp stores 0, which stops only requests stamped 0 or unstamped. A
            // later CANCEL for the same URI replaces the earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // Still passed on, so the CANCEL is queued like any start and the service stops itself
        // only once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null and CANCEL intents end here without any broadcast.
        if ((intent == null) || (FILE_DOWNLOADER_ACTION_CANCEL.equals(intent.getAction())))
        {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // EXTRA_TO_PATH must be present; new File(null) throws NullPointerException here, outside
        // the try, so no ERROR broadcast is sent.
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Bytes go to the temp file first, so the target path only ever receives a complete
        // download.
        File tempFile = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try
        {
            // Checked before connecting, so a request cancelled while still queued opens no
            // connection.
            if (isCancelled(fromUri, timestamp))
            {
                broadcast(FILE_DOWNLOADER_BROADCAST_CANCELLED, intent);
                return;
            }
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            // Any status but 200 becomes an ERROR through the catch below, with the code and
            // reason in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Refused before any byte is written. An absent Content-Type is compared as the empty
            // string.
            if ((unacceptableTypes != null) && (unacceptableTypes.contains(mimeType)))
            {
                throw new IOException(fromUri + ": " + mimeType);
            }
            // -1 when the length is unknown; receivers get it unchanged in EXTRA_TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long receivedBytes = 0;
            // Sent once the response is accepted, before the first byte is read.
            broadcast(FILE_DOWNLOADER_BROADCAST_DOWNLOADING, intent);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile))
            {
                byte[] buffer = new byte[16384];
                // The loop ends when read returns -1 at the end of the stream.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
                {
                    if (isCancelled(fromUri, timestamp))
                    {
                        // Break rather than return, so try-with-resources closes both streams
                        // before the temp file is deleted below.
                        break;
                    }
                    out.write(buffer, 0, count);
                    receivedBytes += count;
                    // One PROGRESS per buffer of up to 16384 bytes; for example, a 1,048,576-byte
                    // file gives at least 64 of them, more when reads return short.
                    Intent progressIntent = new Intent(FILE_DOWNLOADER_BROADCAST_PROGRESS).putExtras(intent);
                    progressIntent.putExtra(EXTRA_PROGRESS_BYTES, receivedBytes);
                    progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    broadcast(progressIntent);
                }
            }
            // Checked again because the loop may have ended by break, or a CANCEL may have come
            // after the last buffer; either way the temp file is dropped.
            if (isCancelled(fromUri, timestamp))
            {
                tempFile.delete();
                broadcast(FILE_DOWNLOADER_BROADCAST_CANCELLED, intent);
            }
            else if (tempFile.renameTo(file))
            {
                broadcast(FILE_DOWNLOADER_BROADCAST_DOWNLOADED, intent);
            }
            else
            {
                // renameTo reports failure by returning false, so it is turned into an IOException
                // here to reach the shared error path.
                throw new IOException(file.getPath());
            }
        } catch (IOException e)
        {
            // Removes any partial temp file; nothing happens when none was created.
            tempFile.delete();
            Intent errorIntent = new Intent(FILE_DOWNLOADER_BROADCAST_ERROR).putExtras(intent);
            // e.toString() keeps the exception class with its message, such as the URI, status
            // code and reason built above.
            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            broadcast(errorIntent);
        } finally
        {
            if (connection != null)
            {
                // Runs after success, cancel or error alike, whenever a connection was opened.
                connection.disconnect();
            }
        }
    }

    /**
     * True when the latest CANCEL for this URI is at or after the request's time: a cancel at 1000
     * stops requests stamped 1000 or 900 but not 1100. Only the latest time is kept, so a later
     * CANCEL at 800 lets a 900 request run again.
     */
    private boolean isCancelled(String fromUri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        return ((cancelTime != null) && (cancelTime >= timestamp));
    }

    private void broadcast(String action, Intent request)
    {
        broadcast(new Intent(action).putExtras(request));
    }

    private void broadcast(Intent broadcastIntent)
    {
        // With this category the intent matches only filters that list CATEGORY_DEFAULT, as
        // Loader's does.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts are delivered only within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
