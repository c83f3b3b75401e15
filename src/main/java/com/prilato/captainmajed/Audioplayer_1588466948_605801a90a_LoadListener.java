/*
 * Bridges the loader back to the activity for one AudioItem. onLoaded forwards the stored item and
 * the LoadResult to onAudioLoaded. onError records the message in errorMessage for two error codes
 * and ignores the rest.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466948_605801a90a_LoadListener
        implements Loader.CallbackListener {

    final Audioplayer_1588466948_605801a90a outer;
    /**
     * createLoadListener makes a new listener per call, so each load keeps its own item.
     */
    final AudioItem item;

    Audioplayer_1588466948_605801a90a_LoadListener(final Audioplayer_1588466948_605801a90a outer,
                                 final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult loadResult) {
        // This delegates with the item captured at construction, not the current one.
        this.outer.onAudioLoaded(this.item, loadResult);
    }

    @Override
    public final void onError(final String errorMsg, final int errorCode) {
        // Only codes -3 and -1 are recorded. Any other code is dropped, and the previous errorMessage
        // is kept.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.errorMessage = errorMsg;
        }
    }
}
