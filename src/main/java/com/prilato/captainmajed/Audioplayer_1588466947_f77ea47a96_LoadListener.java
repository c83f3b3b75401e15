/*
 * Listener for one audio load started by the activity. On success it passes the captured item and
 * its LoadResult to onAudioLoaded; on failure it may store the message in the activity's
 * errorMessage.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466947_f77ea47a96_LoadListener
        implements Loader.CallbackListener {
    final Audioplayer_1588466947_f77ea47a96 owner;
    /**
     * Final, so the result is always attributed to the item this load began with.
     */
    final AudioItem item;

    Audioplayer_1588466947_f77ea47a96_LoadListener(
            Audioplayer_1588466947_f77ea47a96 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(
            LoadResult result) {
        // Forwards both the item and the result to the owner.
        owner.onAudioLoaded(item, result);
    }

    @Override
    public final void onError(
            String errorMsg, int errorCode) {
        // Only codes -3 and -1 keep the message; other error codes are ignored and errorMessage
        // keeps its old value.
        if (errorCode == -3 ||
                errorCode == -1)
            owner.errorMessage = errorMsg;
    }
}
