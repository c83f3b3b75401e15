/*
 * Tests the cache service through the object its binder returns, against a ContentServer on a free
 * localhost port. Each test calls the service directly, then runAll takes each intent the service
 * started from Robolectric's queue and hands it to run. run starts that helper on its real worker
 * thread, polls until the helper stops itself, and idles the main looper so its broadcasts arrive.
 * The receiver registered in setUp turns every broadcast into an "ACTION key" string in events and
 * keeps the last error message, so tests assert on what was broadcast and in what order. setUp
 * must register before any helper runs, or early broadcasts are lost.
 */
package com.prilato.captainmajed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens use it (bound through its ServiceBinder), with the helper
 * services it starts run from the intents it started, against a content server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the cache's broadcast actions; setUp appends each action name to it to build the
     * filter.
     */
    private static final String BROADCAST = "com.prilato.captainmajed.AudioCache.broadcast.";
    /**
     * Prefix of every extra key, such as EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.prilato.captainmajed.extra.";
    /**
     * Prefix of the service's own command actions, used to start it directly with LOAD_CACHE or
     * SAVE_CACHE.
     */
    private static final String ACTION = "com.prilato.captainmajed.AudioCache.action.";

    /**
     * Every broadcast received, in arrival order; tests clear it to look only at what follows.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // "ACTION key": the key is the URI, or the cache file name for SAVED and LOADED.
            String key = intent.getStringExtra(EXTRA + "FROM_URI");
            // SAVED and LOADED carry no FROM_URI, so the key falls back to FILE when present, else
            // FILENAME, which can itself be null and give "ACTION null".
            if (key == null)
            {
                key = intent.hasExtra(EXTRA + "FILE") ? intent.getStringExtra(EXTRA + "FILE") : intent.getStringExtra(EXTRA + "FILENAME");
            }
            String action = intent.getAction();
            // Only the text after the last dot is kept, so FileDownloader's PROGRESS and the
            // cache's DOWNLOADED both shorten to one word, giving for example "DOWNLOADED <uri>".
            events.add(action.substring(action.lastIndexOf('.') + 1) + " " + key);
            // Overwritten by every broadcast, null when it has no message, so tests read it right
            // after the failing download and before the next one.
            errorMessage = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
        }
    };

    private String errorMessage;
    private Application app;
    private ContentServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; uri reads it back with getPort.
        server = new ContentServer(0);
        server.start();
        // Only create runs, so no start command reaches the service here; tests call it as a bound
        // client through the binder onBind returns.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
        // The progress action has FileDownloader's own prefix, so it is named whole rather than
        // built from BROADCAST.
        IntentFilter filter = new IntentFilter("com.prilato.captainmajed.FileDownloader.broadcast.PROGRESS");
        for (String action : Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "LOADED", "SAVED", "CANCELLED", "ERROR", "DELETED"))
        {
            filter.addAction(BROADCAST + action);
        }
        // With this category in the filter, broadcasts carrying CATEGORY_DEFAULT match; broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // LocalBroadcastManager is a static singleton: receivers left behind would answer the
        // next test's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop();
    }

    private String uri(String path)
    {
        // Builds the full URI on whatever port setUp's server was given.
        return "http://localhost:" + server.getPort() + path;
    }

    /**
     * Runs a helper IntentService the service started as the platform would, its work on its
     * own worker thread, and delivers what it broadcast.
     */
    private void run(Intent intent) throws Exception
    {
        // The class comes from the intent's component, so any IntentService the cache started can
        // be run; a class that is not an IntentService fails in asSubclass.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // startCommand passes the intent to IntentService, which handles it on its own worker
        // thread, so completion has to be polled for.
        ServiceController<? extends IntentService> helper = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // IntentService stops itself once its queue is empty, which marks the work as done.
        await(() -> shadowOf(helper.get()).isStoppedBySelf());
        helper.destroy();
        // Broadcasts the helper posted to the main looper are delivered here, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every started service in turn, also those started meanwhile.
     */
    private void runAll() throws Exception
    {
        // getNextStartedService removes each intent it returns, so every intent runs once, and
        // intents queued during a run are picked up by the same loop.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
        {
            run(intent);
        }
    }

    /**
     * Gets uri into the cache and returns its file's path.
     */
    private String download(String uri) throws Exception
    {
        // download returns false when it queues nothing, as with no connection.
        assertTrue(service.download(uri));
        runAll();
        return service.getItemPath(uri);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 1000 rounds of 10 ms, about ten seconds, before the test fails.
        for (int i = 0; i < 1000; i++)
        {
            // Idles first so that main-thread callbacks posted by a worker run before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private int notificationCount()
    {
        // The number of notifications currently posted; tests expect none left once the work ends.
        return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void downloadsOnceThenAnswersFromTheCache() throws Exception
    {
        String uri = uri("/audio/a.wav");
        String path = download(uri);
        assertTrue(events.containsAll(Arrays.asList("DOWNLOADING " + uri, "PROGRESS " + uri)));
        // DOWNLOADED must come last, after every DOWNLOADING and PROGRESS broadcast.
        assertEquals("DOWNLOADED " + uri, events.get(events.size() - 1));
        assertTrue(service.isCached(uri));
        // 4044 bytes is the size the content server sends for this file.
        assertEquals(4044, new File(path).length());

        events.clear();
        // A second request for a cached URI is answered at once on the main looper, with no helper
        // started and no notification left.
        assertTrue(service.download(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE " + uri), events);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, notificationCount());
    }

    @Test
    public void noConnectionQueuesNothing()
    {
        // A null active network is how the service sees no connection.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(uri("/audio/b.wav")));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, notificationCount());
    }

    @Test
    public void htmlAnswerAndHttpErrorAreErrorsNamingTheUri() throws Exception
    {
        // The server answers 200 with an HTML content type, which must still count as an error.
        server.getServer().createContext("/page", exchange ->
        {
            byte[] body = "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        String page = uri("/page");
        String missing = uri("/audio/missing.mp3");
        service.download(page);
        runAll();
        assertTrue(errorMessage.contains("text/html"));
        service.download(missing);
        runAll();
        assertTrue(errorMessage.contains("404"));
        // Each failure is broadcast once, keyed by its own URI, in request order.
        assertEquals(Arrays.asList("ERROR " + page, "ERROR " + missing), events);
        assertEquals(CacheItem.ItemState.ERROR, service.getItem(page).state);
        // A failed item stays in the map as ERROR, but neither its final file nor its temp file is
        // left on disk.
        assertFalse(new File(service.getItemPath(page)).exists());
        assertFalse(new File(service.getItemTempPath(page)).exists());
        assertEquals(0, notificationCount());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Sends half of a 2000-byte body, then blocks for up to ten seconds until the test has
        // cancelled, so the download is mid-stream when the cancel arrives.
        server.getServer().createContext("/slow.wav", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 2000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            try
            {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e)
            {
            }
            out.write(new byte[1000]);
            exchange.close();
        });
        String uri = uri("/slow.wav");
        service.download(uri);
        // The downloader is built from the started intent and kept, so the cancel intent can reach
        // the same instance while it is running.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> service.getItem(uri).state == CacheItem.ItemState.DOWNLOADING);

        service.cancelDownload(uri);
        // cancelDownload started a new intent; it is delivered to the running downloader as a
        // second command with startId 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The server sends the rest of the body only after the cancel has been delivered.
        cancelled.countDown();
        await(() -> service.getItem(uri).state == CacheItem.ItemState.CANCELLED);
        assertFalse(service.isCached(uri));
        // Cancelling removes the partial temp file, and DOWNLOADED is never broadcast.
        assertFalse(new File(service.getItemTempPath(uri)).exists());
        assertFalse(events.contains("DOWNLOADED " + uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        String uri = uri("/audio/d.wav");
        String path = download(uri);
        assertTrue(service.deleteCache(uri));
        // deleteCache returns at once; the file is gone only once DELETED has been broadcast,
        // hence the wait.
        await(() -> events.contains("DELETED " + uri));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedItemsComeBackFromDisk() throws Exception
    {
        // Switching files starts helpers that load or save; runAll lets them finish before the
        // next step.
        service.switchCurrentFile("s1");
        runAll();
        String uri = uri("/audio/s.wav");
        download(uri);
        // The download changed s1, so the download's helpers also saved s1.
        assertTrue(events.contains("SAVED s1"));
        service.switchCurrentFile("s2");
        runAll();
        // Forgotten in memory, as after a restart: only the file can bring the items back.
        AudioCacheService.registerCache("s1", null);

        service.switchCurrentFile("s1");
        runAll();
        assertTrue(events.contains("LOADED s1"));
        assertTrue(service.isCached(uri));
        assertTrue(new File(service.getItemPath(uri)).exists());

        // A load that ends after the user switched away leaves that file free to load again.
        service.switchCurrentFile("s2");
        runAll();
        AudioCacheService.registerCache("s1", null);
        service.switchCurrentFile("s1");
        // The s1 load is started, then s2 is chosen before it runs, so the load ends on a file
        // that is no longer current.
        service.switchCurrentFile("s2");
        runAll();
        // A direct LOAD_CACHE start for s1 must queue a helper again.
        controller.withIntent(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "s1")).startCommand(0, 1);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void itemsGatheredBeforeAFileIsChosenAreKept() throws Exception
    {
        String uri = uri("/audio/n.wav");
        // Set before any file is current; switching to n1 must keep it alongside what n1 loads.
        service.setItemState(uri, CacheItem.ItemState.READY);
        service.switchCurrentFile("n1");
        runAll();
        assertTrue(service.containsItem(uri));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception
    {
        service.switchCurrentFile("c1");
        runAll();
        service.setItemState(uri("/audio/c.wav"), CacheItem.ItemState.READY);
        // ONLY_IF_CHANGED asks the service to start a saver only when items changed since the last
        // save.
        Intent saveIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        controller.withIntent(saveIfChanged).startCommand(0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        // The file is written; its SAVED answer waits on the main looper.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        String later = uri("/audio/later.wav");
        // Changed after the file was written, so the file on disk must lack it.
        service.setItemState(later, CacheItem.ItemState.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("SAVED c1"));
        assertFalse(AudioCacheMap.read(app.getFileStreamPath("c1")).contains(later));

        // The same ONLY_IF_CHANGED request, as startId 2, must now start a saver because of that
        // later change.
        controller.withIntent(saveIfChanged).startCommand(0, 2);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadAndMergeTakesInAnotherFileAndDeletesIt() throws Exception
    {
        String uri = uri("/audio/m.wav");
        service.switchCurrentFile("m2");
        service.setItemState(uri, CacheItem.ItemState.READY);
        // The item was added while m2 was current, so once m1 is current it is no longer among the
        // current items.
        service.switchCurrentFile("m1");
        runAll();
        assertFalse(service.containsItem(uri));

        // Merging reads m2, adds its items to the current ones, then deletes m2's file on a worker
        // thread, hence the wait below.
        service.loadAndMerge("m2");
        runAll();
        assertTrue(events.contains("LOADED m2"));
        assertTrue(service.containsItem(uri));
        await(() -> !app.getFileStreamPath("m2").exists());
        // A second merge of the now-deleted file starts no helper.
        service.loadAndMerge("m2");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishingOnAnotherFileIsRecordedInItsOwn() throws Exception
    {
        service.switchCurrentFile("u1");
        runAll();
        String uri = uri("/audio/u.wav");
        service.download(uri);
        // The download intent is held back and u2 is chosen first, so the download ends while u1
        // is no longer current.
        Intent download = shadowOf(app).getNextStartedService();
        service.switchCurrentFile("u2");
        runAll();

        run(download);
        runAll();
        assertTrue(events.contains("DOWNLOADED " + uri));
        // The finished item is written to u1's saved map, not to u2's current items, and the
        // service still leaves the foreground.
        assertFalse(service.containsItem(uri));
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("u1"));
        assertEquals(CacheItem.ItemState.DOWNLOADED, saved.getState(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theLeastRecentlyUsedItemIsEvicted() throws Exception
    {
        String first = uri("/audio/e.wav");
        String path = download(first);
        events.clear();
        // The first item plus getDefaultCacheSize new ones is one more than that size; only the
        // first, used least recently, is expected to be removed.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
        {
            service.setItemState(uri("/audio/e" + i + ".wav"), CacheItem.ItemState.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("DELETED " + first), events);
        assertFalse(new File(path).exists());
        assertFalse(service.containsItem(first));
    }
}
