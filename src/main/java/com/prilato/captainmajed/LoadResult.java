/*
 * Immutable value that a Loader passes to onLoaded exactly once per load, whether it worked or
 * not.
 */
package com.prilato.captainmajed;

/**
 * The outcome of a Loader: the path of the cached file, or null when the load failed.
 */
public class LoadResult {

    public final String path;

    public LoadResult(String path) {
        this.path = path;
    }
}
