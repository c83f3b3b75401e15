/*
 * Builds each screen with open, which first creates the cache service itself and registers its
 * binder so that the screen's bindService gets the same instance. runServices then drains the
 * started-service queue on the test thread. AudioService is created and started and kept in
 * audioService, starts of the cache service are dropped, and every other service has its
 * onHandleIntent called directly. ran records each service and action run. The helpers below tap
 * tracks, collect shown texts and read the grid's span count.
 */
package com.prilato.captainmajed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A screen started under Robolectric, with the services it starts run from the intents it
 * started: tapping, long-pressing, and the grid's columns.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    /** The actions of the services run, and the last AudioService. */
    static final List<String> ran = new ArrayList<>();
    /**
     * Replaced each time runServices starts an AudioService; a test keeps its own reference before
     * running more.
     */
    static AudioService audioService;
    /**
     * Created by open and shared with the screen through its binder; tests ask it for cached
     * paths.
     */
    static AudioCacheService cacheService;

    /** Runs the content server on the port the playlists' URLs name. */
    static final class ContentServerRule extends ExternalResource {
        ContentServer server;

        @Override
        protected void before() throws Exception {
            server = new ContentServer(8089);
            server.start();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    @Rule
    public final ContentServerRule content = new ContentServerRule();

    /** Starts a screen whose PlaylistManager has no current playlist, and runs what it starts. */
    static <T extends Audioplayer> T open(Class<T> screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Robolectric answers the screen's bindService for AudioCacheService with this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        ActivityController<T> controller = Robolectric.buildActivity(screen);
        // Must come before setup, which runs the screen's creation.
        controller.get().setCurrentPlaylist(null);
        // Cleared after building but before setup, so it records only what this screen starts.
        ran.clear();
        controller.setup();
        runServices();
        return controller.get();
    }

    /** Runs every started service as the platform would, also those started meanwhile. */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idles first so that work the screen posted can start its services.
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled after each service, so broadcasts it sent, and services started
        // in reply, are queued before the next poll.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            ran.add(type.getSimpleName() + " " + intent.getAction());
            if (type == AudioService.class)
                audioService = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
            else if (type != AudioCacheService.class) {
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                // onHandleIntent is protected, so it is found by reflection and called
                // synchronously, bypassing IntentService's worker; getDeclaredMethod finds it only
                // if the class itself declares it.
                onHandleIntent.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
            }
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The texts shown below this view, in order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown, non-empty TextViews count, so hidden views and blank labels are left out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0)
            texts.add(((TextView) view).getText().toString());
        // Depth-first, with a view's own text before its children's.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static View track(Audioplayer screen, int position) {
        // position indexes the RecyclerView's children, so only tracks laid out on screen can be
        // reached.
        return ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(position);
    }

    /** Taps a track and runs its download; returns the cached file's path. */
    private static String download(Audioplayer screen, int position) throws Exception {
        track(screen, position).performClick();
        String path = cacheService.getItemPath(screen.playlist.items.get(position).file);
        // The shadow player must know the path before it can prepare it; the media is given a 500
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
        runServices();
        return path;
    }

    @Test
    public void tapDownloadsAndPlaysTheTrack() throws Exception {
        Audioplayer screen = open(Audioplayer_1588466948_8e8f693658.class);
        String first = download(screen, 0);
        AudioService playing = audioService;
        // 4044 bytes is the size the content server sends for this track.
        assertEquals(4044, new File(first).length());
        assertEquals(DataSource.toDataSource(first), shadowOf(playing.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing.player).getState());

        // When a track ends the next cached one plays; after the last the service stops.
        String second = download(screen, 1);
        // Finishing the first track makes the same player switch to the second cached file.
        shadowOf(playing.player).invokeCompletionListener();
        assertEquals(DataSource.toDataSource(second), shadowOf(playing.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing.player).getState());
        assertFalse(shadowOf(playing).isStoppedBySelf());
        shadowOf(playing.player).invokeCompletionListener();
        assertTrue(shadowOf(playing).isStoppedBySelf());
    }

    @Test
    public void failedDownloadAndNoConnectionTellTheUser() throws Exception {
        // Every path under this screen's audio directory now answers 500 with no body.
        content.server.getServer().createContext("/audio/605801a90a/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        Audioplayer screen = open(Audioplayer_1588466948_605801a90a.class);
        download(screen, 0);
        assertFalse(screen.errorMessage.isEmpty());
        // The screen's error message is also the latest toast.
        assertEquals(screen.errorMessage, ShadowToast.getTextOfLatestToast());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        track(screen, 1).performClick();
        runServices();
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
        // No AudioService was started, so nothing played without a connection.
        assertTrue(ran.stream().noneMatch(service -> service.startsWith("AudioService")));
    }

    @Test
    public void longPressShowsTrackInfoUntilTheCountdownEnds() throws Exception {
        Audioplayer screen = open(Audioplayer_1588466949_41b76383a1.class);
        String path = download(screen, 0);
        // Metadata is registered for the cached file's path, which exists only after the download.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        track(screen, 0).performLongClick();
        // A progress dialog shows while the info is read; the wait ends when a later dialog
        // replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Title", "Bees", "Artist", "Ann", "Album", "Garden", "Genre", "Ambient", "Description", "Among the flowers"),
                visibleTexts(dialog.getWindow().getDecorView()));

        // An uncached track shows what the playlist says of it.
        track(screen, 2).performLongClick();
        assertEquals(Arrays.asList("Title", "Shade", "Description", "Under the trees"), visibleTexts(dialog.getWindow().getDecorView()));
        assertTrue(dialog.isShowing());
        // Five seconds of looper time runs the countdown out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(dialog.isShowing());

        // Reading this file now throws, so the long press below must end in a toast instead of a
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        track(screen, 0).performLongClick();
        await(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private static int columns(Audioplayer screen) {
        return ((GridLayoutManager) ((RecyclerView) screen.findViewById(R.id.tracks)).getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void largeScreenTurnedSidewaysGetsMoreColumns() throws Exception {
        Audioplayer screen = open(Audioplayer_1588466948_d616cc67eb.class);
        // An xlarge landscape screen gets 2 columns.
        assertEquals(2, columns(screen));

        // Detached and attached again, the grid keeps its count.
        View tracks = screen.findViewById(R.id.tracks);
        ViewGroup parent = (ViewGroup) tracks.getParent();
        parent.removeView(tracks);
        // Re-adding and idling runs the grid's detach and attach handling before the count is read
        // again.
        parent.addView(tracks);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, columns(screen));
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-normal-land")
    public void phoneKeepsItsColumns() throws Exception {
        // A normal-size landscape screen keeps a single column.
        assertEquals(1, columns(open(Audioplayer_1588466948_d616cc67eb.class)));
    }
}
