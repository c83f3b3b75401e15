/*
 * Runs the same two tests against every PlaylistManager IntentService listed in copies(), reaching
 * each one through method references bundled in a Copy, because their static playlist accessors
 * and status queries have different names. The first test seeds a playlist, runs an EXPAND request
 * that also saves, and checks the broadcasts, the tracks against the screen's resource arrays and
 * the SAVED status; it then clears the playlist and runs a LOAD of the saved file. The second test
 * sends CANCEL before the EXPAND and expects one ERROR report. Both tests overwrite the class's
 * static playlist before use, and tearDown unregisters every Broadcasts receiver so none carries
 * over into the next class's run.
 */
package com.prilato.captainmajed;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * EXPAND with SAVE_AFTER_EXPANDING, then LOAD of the saved file, through each PlaylistManager
 * copy's own static API.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Key prefix for extras, shared by every class: expandIntent builds request extras from it and
     * onReceive reads STATUS with it. Actions use each class's own prefix instead.
     */
    static final String EXTRA = "com.prilato.captainmajed.PlaylistManager.extra.";

    /** One copy: its class, current playlist setter and getter, status query, load intent, prefix. */
    static class Copy {
        final Class<? extends IntentService> type;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        /**
         * Takes a ContextWrapper so the test can pass the IntentService itself.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Value of the class's getActionPrefix(); requests append "action.EXPAND" or
         * "action.CANCEL", and Broadcasts appends "broadcast." plus a name.
         */
        final String prefix;

        Copy(Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
             Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent, String prefix) {
            this.type = type;
            this.set = set;
            this.get = get;
            this.status = status;
            this.loadIntent = loadIntent;
            this.prefix = prefix;
        }

        /**
         * The runner's name "{0}" calls this, so each run is labelled with the class's simple
         * name.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * Each row holds one Copy, which the runner passes to the constructor, so both tests run once
     * per class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> copies() {
        return Arrays.asList(new Object[][]{
                {new Copy(Audioplayer_1588466944_5a3fddd88f_PlaylistManager.class, Audioplayer_1588466944_5a3fddd88f_PlaylistManager::setCurrentPlaylist, Audioplayer_1588466944_5a3fddd88f_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588466944_5a3fddd88f_PlaylistManager::readStatus, Audioplayer_1588466944_5a3fddd88f_PlaylistManager::createLoadIntent, Audioplayer_1588466944_5a3fddd88f_PlaylistManager.getActionPrefix())},
                {new Copy(Audioplayer_1588466947_e53accd423_PlaylistManager.class, Audioplayer_1588466947_e53accd423_PlaylistManager::setLoadedPlaylist, Audioplayer_1588466947_e53accd423_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1588466947_e53accd423_PlaylistManager::getStatus, Audioplayer_1588466947_e53accd423_PlaylistManager::createLoadIntent, Audioplayer_1588466947_e53accd423_PlaylistManager.getActionPrefix())},
                {new Copy(Audioplayer_1588466947_f77ea47a96_PlaylistManager.class, Audioplayer_1588466947_f77ea47a96_PlaylistManager::setCurrentPlaylist, Audioplayer_1588466947_f77ea47a96_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588466947_f77ea47a96_PlaylistManager::readStatus, Audioplayer_1588466947_f77ea47a96_PlaylistManager::createLoadIntent, Audioplayer_1588466947_f77ea47a96_PlaylistManager.getActionPrefix())},
                {new Copy(Audioplayer_1588466948_4a92f1f181_PlaylistManager.class, Audioplayer_1588466948_4a92f1f181_PlaylistManager::setCurrentPlaylist, Audioplayer_1588466948_4a92f1f181_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588466948_4a92f1f181_PlaylistManager::readStatus, Audioplayer_1588466948_4a92f1f181_PlaylistManager::createLoadIntent, Audioplayer_1588466948_4a92f1f181_PlaylistManager.getActionPrefix())},
                {new Copy(Audioplayer_1588466948_5d53e72a67_PlaylistManager.class, Audioplayer_1588466948_5d53e72a67_PlaylistManager::setCurrentPlaylist, Audioplayer_1588466948_5d53e72a67_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588466948_5d53e72a67_PlaylistManager::readStatus, Audioplayer_1588466948_5d53e72a67_PlaylistManager::createLoadIntent, Audioplayer_1588466948_5d53e72a67_PlaylistManager.getActionPrefix())},
                {new Copy(Audioplayer_1588466948_605801a90a_PlaylistManager.class, Audioplayer_1588466948_605801a90a_PlaylistManager::setPlaylist, Audioplayer_1588466948_605801a90a_PlaylistManager::getPlaylist,
                        Audioplayer_1588466948_605801a90a_PlaylistManager::readStatus, Audioplayer_1588466948_605801a90a_PlaylistManager::createLoadIntent, Audioplayer_1588466948_605801a90a_PlaylistManager.getActionPrefix())},
                {new Copy(Audioplayer_1588466948_8e8f693658_PlaylistManager.class, Audioplayer_1588466948_8e8f693658_PlaylistManager::setCurrentPlaylist, Audioplayer_1588466948_8e8f693658_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588466948_8e8f693658_PlaylistManager::getStatus, Audioplayer_1588466948_8e8f693658_PlaylistManager::createLoadIntent, Audioplayer_1588466948_8e8f693658_PlaylistManager.getActionPrefix())},
                {new Copy(Audioplayer_1588466948_d616cc67eb_PlaylistManager.class, Audioplayer_1588466948_d616cc67eb_PlaylistManager::setPlaylist, Audioplayer_1588466948_d616cc67eb_PlaylistManager::getPlaylist,
                        Audioplayer_1588466948_d616cc67eb_PlaylistManager::getStatus, Audioplayer_1588466948_d616cc67eb_PlaylistManager::createLoadIntent, Audioplayer_1588466948_d616cc67eb_PlaylistManager.getActionPrefix())},
                {new Copy(Audioplayer_1588466948_daeb34dfdf_PlaylistManager.class, Audioplayer_1588466948_daeb34dfdf_PlaylistManager::setCurrentPlaylist, Audioplayer_1588466948_daeb34dfdf_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588466948_daeb34dfdf_PlaylistManager::readStatus, Audioplayer_1588466948_daeb34dfdf_PlaylistManager::createLoadIntent, Audioplayer_1588466948_daeb34dfdf_PlaylistManager.getActionPrefix())},
                {new Copy(Audioplayer_1588466949_41b76383a1_PlaylistManager.class, Audioplayer_1588466949_41b76383a1_PlaylistManager::setCurrentPlaylist, Audioplayer_1588466949_41b76383a1_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588466949_41b76383a1_PlaylistManager::getStatus, Audioplayer_1588466949_41b76383a1_PlaylistManager::createLoadIntent, Audioplayer_1588466949_41b76383a1_PlaylistManager.getActionPrefix())},
        });
    }

    private final Copy copy;

    public PlaylistManagerTest(Copy copy) {
        this.copy = copy;
    }

    /**
     * The receiver list is static, so without this, receivers from earlier runs would stay
     * registered and keep collecting.
     */
    @After
    public void tearDown() {
        Broadcasts.stop();
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() throws Exception {
        // The class and AudioService start with the same seed object, so the later assertNull
        // shows that the expansion dropped it.
        Playlist seed = seed();
        copy.set.accept(seed);
        AudioService.playlist = seed;
        // create() runs onCreate only; requests go straight to onHandleIntent through
        // Broadcasts.handle on the test thread.
        IntentService service = Robolectric.buildService(copy.type).create().get();
        Broadcasts broadcasts = new Broadcasts(copy.prefix);

        int[] arrays = arrays(service, copy.type);
        // EXPANDED must come before SAVED, and no other broadcast may arrive.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.handle(service, expandIntent(copy.prefix, arrays, "playlist.dat")));
        Playlist expanded = copy.get.get();
        // The seed's header fields must survive the expansion, and the tracks must match the
        // arrays in order.
        assertEquals(expected(service.getResources(), arrays), describe(expanded));
        // The expansion drops the playlist it replaces from AudioService.
        assertNull(AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, copy.status.apply(service));

        // Clearing the class's playlist and putting the expanded one into AudioService means the
        // LOAD has to read the file, and assertSame then shows the loaded playlist replaced it
        // there.
        copy.set.accept(null);
        AudioService.playlist = expanded;
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts.handle(service, copy.loadIntent.apply(service, "playlist.dat")));
        // Compared through describe because the loaded playlist is a different object from the
        // expanded one.
        assertEquals(describe(expanded), describe(copy.get.get()));
        assertSame(copy.get.get(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, copy.status.apply(service));
    }

    @Test
    public void cancelEndsAnExpansionWithOneReport() throws Exception {
        copy.set.accept(seed());
        IntentService service = Robolectric.buildService(copy.type).create().get();
        Broadcasts broadcasts = new Broadcasts(copy.prefix);

        // CANCEL goes through onStartCommand instead of handle, so it reaches the service before
        // the EXPAND request runs; the expansion must then end with the single report ERROR
        // CANCELLED_EXPANDING, with no EXPANDED or SAVED.
        service.onStartCommand(new Intent(copy.prefix + "action.CANCEL"), 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts.handle(service, expandIntent(copy.prefix, arrays(service, copy.type), "any.dat")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, copy.status.apply(service));
    }

    /**
     * Fixed header values, so expected() can rebuild the same first line by calling seed() again.
     */
    static Playlist seed() {
        Playlist playlist = new Playlist.PlaylistExpander("list", "Title").build();
        playlist.description = "description";
        playlist.author = "author";
        playlist.artwork = "artwork";
        playlist.category = "category";
        return playlist;
    }

    /** The screen's four arrays (files, titles, descriptions, track types), named by the copy's hash. */
    static int[] arrays(Context context, Class<?> type) {
        // The simple name is split on underscores and its third part is kept:
        // Audioplayer_1588466944_5a3fddd88f_PlaylistManager gives 5a3fddd88f, so the files array
        // is looked up as files_5a3fddd88f.
        String hash = type.getSimpleName().split("_")[2];
        int[] ids = new int[4];
        String[] names = {"files_", "titles_", "descriptions_", "track_types_"};
        for (int i = 0; i < ids.length; i++)
            ids[i] = context.getResources().getIdentifier(names[i] + hash, "array", context.getPackageName());
        return ids;
    }

    /**
     * The ids go in the order that arrays() returns them: files, titles, descriptions, track
     * types. SAVE_AFTER_EXPANDING makes the same request also write the playlist to filename.
     */
    static Intent expandIntent(String prefix, int[] arrays, String filename) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The seed's fields, then one line per track, from the four arrays. */
    private static List<String> expected(Resources resources, int[] arrays) {
        // The files array sets the track count; each line joins the i-th entry of all four arrays
        // with "|", the layout describe uses for an AudioItem. For example, entries a.wav, A, d
        // and t give "a.wav|A|d|t". A shorter titles, descriptions or types array throws
        // ArrayIndexOutOfBoundsException.
        List<String> lines = new ArrayList<>(describe(seed()));
        for (int i = 0; i < resources.getStringArray(arrays[0]).length; i++)
            lines.add(resources.getStringArray(arrays[0])[i] + "|" + resources.getStringArray(arrays[1])[i] + "|"
                    + resources.getStringArray(arrays[2])[i] + "|" + resources.getStringArray(arrays[3])[i]);
        return lines;
    }

    /**
     * The first line joins the header fields with "|"; a null field appears as "null" through
     * string concatenation. One line follows per item, in list order, so a change in track order
     * fails the comparison.
     */
    private static List<String> describe(Playlist playlist) {
        List<String> lines = new ArrayList<>(Arrays.asList(playlist.id + "|" + playlist.title + "|" + playlist.description
                + "|" + playlist.author + "|" + playlist.artwork + "|" + playlist.category));
        for (AudioItem item : playlist.items)
            lines.add(item.file + "|" + item.title + "|" + item.description + "|" + item.trackType);
        return lines;
    }

    /** Collects a PlaylistManager's local broadcasts as "NAME" or "NAME STATUS". */
    static class Broadcasts extends BroadcastReceiver {

        /**
         * Static so that stop() can unregister the receivers of every instance created during a
         * test.
         */
        private static final List<BroadcastReceiver> registered = new ArrayList<>();
        private final String prefix;
        private final List<String> received = new ArrayList<>();

        Broadcasts(String prefix) {
            // Stored with "broadcast." appended, so onReceive can strip the whole prefix and keep
            // only the name.
            this.prefix = prefix + "broadcast.";
            IntentFilter filter = new IntentFilter();
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(this.prefix + name);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            manager().registerReceiver(this, filter);
            registered.add(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, the action prefix + "broadcast.ERROR" with STATUS CANCELLED_EXPANDING
            // is recorded as "ERROR CANCELLED_EXPANDING"; a broadcast without STATUS gives the
            // bare name.
            received.add(intent.getAction().substring(prefix.length()) + (status == null ? "" : " " + status));
        }

        /** Runs one request on the service's worker method and returns the broadcasts it sent. */
        List<String> handle(IntentService service, Intent intent) throws Exception {
            // Cleared first, so each call returns only the broadcasts of its own request.
            received.clear();
            // onHandleIntent is protected and is called through reflection. getDeclaredMethod
            // looks only at the class itself, so a class that inherits the method without
            // declaring it throws NoSuchMethodException here.
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
            // LocalBroadcastManager delivers on the main looper, so the looper must run its queued
            // work before the received list is complete.
            shadowOf(Looper.getMainLooper()).idle();
            // A copy is returned, so the next handle's clear() does not empty a list the caller
            // still holds.
            return new ArrayList<>(received);
        }

        static void stop() {
            for (BroadcastReceiver receiver : registered)
                manager().unregisterReceiver(receiver);
            registered.clear();
        }

        private static LocalBroadcastManager manager() {
            // Receivers are registered on, and removed from, the instance for Robolectric's
            // current application.
            return LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        }
    }
}
