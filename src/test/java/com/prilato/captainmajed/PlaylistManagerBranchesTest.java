/*
 * Drives one PlaylistManager IntentService directly, passing each intent to
 * PlaylistManagerTest.Broadcasts.handle and comparing the list it returns with the expected
 * broadcast strings. The loaded playlist is static state set through setLoadedPlaylist, so each
 * test sets it before saving or loading. After a failure, getStatus is read to check that the
 * manager's status matches the broadcast.
 */
package com.prilato.captainmajed;

import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.prilato.captainmajed.PlaylistManagerTest.EXTRA;
import static org.junit.Assert.assertEquals;

/**
 * The outcomes of LOAD, SAVE and CANCEL other than success, once, through one PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerBranchesTest {

    /**
     * Every action and broadcast name of this manager begins with this prefix.
     */
    private static final String PREFIX = Audioplayer_1588466947_e53accd423_PlaylistManager.getActionPrefix();
    private IntentService service;
    private PlaylistManagerTest.Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Only created; handle passes each intent to this instance.
        service = Robolectric.buildService(Audioplayer_1588466947_e53accd423_PlaylistManager.class).create().get();
        broadcasts = new PlaylistManagerTest.Broadcasts(PREFIX);
    }

    @After
    public void tearDown() {
        PlaylistManagerTest.Broadcasts.stop();
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                broadcasts.handle(service, Audioplayer_1588466947_e53accd423_PlaylistManager.createLoadIntent(service, "missing.dat")));

        Audioplayer_1588466947_e53accd423_PlaylistManager.setLoadedPlaylist(PlaylistManagerTest.seed());
        // Saving first gives old.dat a real file for the age check below.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts.handle(service, new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.dat")));
        // 20 ms of sleep makes the file older than the 10 ms MAX_AGE_MILLISECS below, so LOAD
        // reports STALE instead of loading.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts.handle(service, new Intent(PREFIX + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));

        // An empty file name ends as ERROR_LOADING, not NOT_FOUND, and the status stays
        // ERROR_LOADING afterwards.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"),
                broadcasts.handle(service, Audioplayer_1588466947_e53accd423_PlaylistManager.createLoadIntent(service, "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1588466947_e53accd423_PlaylistManager.getStatus(service));
    }

    @Test
    public void saveNeedsAPlaylistAndCancelEndsLoads() throws Exception {
        // With no loaded playlist, SAVE has nothing to write and reports ERROR_SAVING.
        Audioplayer_1588466947_e53accd423_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), broadcasts.handle(service, new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "any.dat")));

        Audioplayer_1588466947_e53accd423_PlaylistManager.setLoadedPlaylist(PlaylistManagerTest.seed());
        // CANCEL is only passed to onStartCommand, never handled, yet the LOAD that follows must
        // end as CANCELLED_LOADING.
        service.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"),
                broadcasts.handle(service, Audioplayer_1588466947_e53accd423_PlaylistManager.createLoadIntent(service, "any.dat")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1588466947_e53accd423_PlaylistManager.getStatus(service));
    }
}
