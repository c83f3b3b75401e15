/*
 * One-shot AsyncTask around File.delete; the callback set at construction gets false both when the
 * file was missing and when it could not be removed.
 */
package com.prilato.captainmajed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then reports on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onComplete(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; executing with no path throws
        // ArrayIndexOutOfBoundsException.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // The result is never null here, as doInBackground always returns a boolean.
        callback.onComplete(result);
    }
}
