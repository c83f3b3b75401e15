/*
 * Returns Loader's outcome for one track to the screen that made the listener: a result goes to
 * onAudioLoaded, while an error only stores the message that onAudioLoaded shows later.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466947_e53accd423_LoadListener implements Loader.CallbackListener
{
    final Audioplayer_1588466947_e53accd423 outer;
    final AudioItem item;

    Audioplayer_1588466947_e53accd423_LoadListener(Audioplayer_1588466947_e53accd423 outer,
        AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result)
    {
        // The result is passed through unchanged, together with the item this listener was built
        // with.
        outer.onAudioLoaded(item, result);
    }

    @Override
    public final void onError(final String message,
        final int errorCode)
    {
        // Only these error codes keep their message.
        if (errorCode == -3
                || errorCode == -1)
        {
            // Any other code leaves the earlier message in place; nothing is shown here, only
            // stored.
            outer.errorMessage = message;
        }
    }
}
