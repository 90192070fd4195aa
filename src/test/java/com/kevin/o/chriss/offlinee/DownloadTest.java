/*
 * Drives FileDownloader and AudioCacheService through ServiceRunner against a local stub server on
 * port 8737, which serves three small tracks and an HTML page from a temporary folder. Each test
 * starts services with intents and lets ServiceRunner run whatever they start in turn. It then
 * checks the recorded local broadcasts, the files on disk and the cache's item statuses. The
 * cancel tests add a second server that holds a response half sent on a latch, so that a cancel
 * can arrive while a fetch is still running.
 */
package com.kevin.o.chriss.offlinee;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Prefixes of the downloader's broadcast actions and of its extra names; each use appends the
     * bare name, as in D + "ERROR".
     */
    private static final String D = "com.kevin.o.chriss.offlinee.FileDownloader.broadcast.";
    private static final String X = "com.kevin.o.chriss.offlinee.extra.";
    /**
     * The stub writes trackN.mp3 as 3000 * N zero bytes, so this track is 6000 bytes long.
     */
    private static final String TRACK = "http://127.0.0.1:8737/audio/track2.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private HttpServer slow;
    private ServiceRunner runner;

    @Before
    public void setUp() throws Exception {
        // The audio folder is made fresh for each test, so files written by one test never reach
        // another.
        server = ServiceRunner.stub(folder.newFolder("audio"));
        // The receiver is registered only for these actions, so broadcasts and actions() hold no
        // others.
        runner = new ServiceRunner(D + "DOWNLOADING", D + "PROGRESS", D + "DOWNLOADED", D + "ERROR",
                AudioCacheService.ACTION_STATUS_CHANGE, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_DELETED);
    }

    @After
    public void tearDown() {
        server.stop(0);
        if (slow != null) {
            slow.stop(0);
        }
    }

    /**
     * Runs one FileDownloader start and what it starts in turn, then returns the message of the
     * last ERROR broadcast if there was one, or else the path from the last DOWNLOADED broadcast.
     */
    private String download(Intent intent) throws Exception {
        // Cleared first so that last() sees only this download's broadcasts, not those of an
        // earlier call in the same test.
        runner.broadcasts.clear();
        runner.start(intent.setClass(runner.app, FileDownloader.class));
        runner.run();
        Intent error = runner.last(D + "ERROR");
        return error != null ? error.getStringExtra(X + "ERROR_MESSAGE") : runner.last(D + "DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    @Test
    public void fileDownloaderDownloadsToAFileOrAFolder() throws Exception {
        File dir = folder.newFolder("downloads");
        File file = new File(dir, "track2.mp3");
        // Given a folder, the file takes its name from the last segment of the URL:
        // downloads/track2.mp3.
        assertEquals(file.getAbsolutePath(), download(new Intent().putExtra(X + "FROM_URI", TRACK).putExtra(X + "TO_PATH", dir.getPath())));
        assertEquals(Arrays.asList(D + "DOWNLOADING", D + "PROGRESS", D + "DOWNLOADED"), runner.actions());
        assertEquals(6000, file.length());
        // The last progress report counts every byte, here all 6000.
        assertEquals(6000, runner.last(D + "PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));

        // With overwrite off an existing file comes back untouched.
        Files.write(file.toPath(), new byte[3]);
        download(new Intent().putExtra(X + "FROM_URI", TRACK).putExtra(X + "TO_PATH", file.getPath()).putExtra(X + "OVERWRITE", false));
        assertEquals(3, file.length());
    }

    @Test
    public void fileDownloaderReportsErrors() throws Exception {
        String dir = folder.newFolder("downloads").getPath();
        // The intent has no FROM_URI extra.
        assertEquals("Invalid parameters", download(new Intent().putExtra(X + "TO_PATH", dir)));
        // The stub has no none.mp3, and the message carries the server's 404 status.
        assertTrue(download(new Intent().putExtra(X + "FROM_URI", "http://127.0.0.1:8737/audio/none.mp3")
                .putExtra(X + "TO_PATH", dir)).contains("404"));
        // The page's type, text/html, is on the rejected list, so the message names it and no file
        // is kept.
        assertTrue(download(new Intent().putExtra(X + "FROM_URI", "http://127.0.0.1:8737/audio/page.html").putExtra(X + "TO_PATH", dir)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")))).contains("text/html"));
        assertFalse(new File(dir, "page.html").exists());
    }

    /**
     * Collects the status extra of each status-change broadcast, in the order they were sent.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : runner.broadcasts) {
            if (intent.getAction().equals(AudioCacheService.ACTION_STATUS_CHANGE)) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    @Test
    public void cacheDownloadsItemsAndDeletesThemOnRequestOrWhenTheyDropOut() throws Exception {
        AudioCacheService cache = runner.service(AudioCacheService.class);
        // Selecting a map file starts work of its own, which is run and then cleared so that the
        // status list below begins with the download.
        cache.selectFile("downloads.cache");
        runner.run();
        runner.broadcasts.clear();
        PendingIntent autoplay = PendingIntent.getBroadcast(runner.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        runner.start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, runner.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, TRACK).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        runner.run();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        File file = new File(cache.getFilePath(TRACK));
        assertEquals(6000, file.length());
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertTrue(cache.hasItem(TRACK));
        assertEquals(TRACK, runner.last(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The cache sent the autoplay pending intent once the track was in place, and the shadow
        // records it as the app's first broadcast.
        assertEquals("autoplay", shadowOf(runner.app).getBroadcastIntents().get(0).getAction());
        assertEquals("audio_cache", shadowOf((NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).getChannelId());
        // The foreground hold taken for the download ends once the download finishes.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asking again for a cached track still returns true, but the service only answers that
        // the track is in the cache.
        assertTrue(cache.download(TRACK));
        runner.run();
        assertTrue(runner.actions().contains(AudioCacheService.ACTION_ALREADY_IN_CACHE));
        // An item already cached takes no foreground hold, so no "Downloading" notification stays.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));

        // Deleting a cached file needs no network.
        ConnectivityManager connectivity = (ConnectivityManager) runner.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be put back after the delete.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        runner.start(new Intent(AudioCacheService.ACTION_DELETE, null, runner.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, TRACK));
        runner.run();
        assertFalse(file.exists());
        // A deleted item stays in the map as READY rather than being removed.
        assertEquals(CacheItem.Status.READY, cache.getItem(TRACK).status);
        assertEquals(TRACK, runner.last(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Past its size of 1024 the map drops its least recently used item, with its file.
        cache.download(TRACK);
        runner.run();
        runner.broadcasts.clear();
        // Adds as many new URLs as the map holds; TRACK is older than all of them, so TRACK is the
        // one that drops out.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setItemStatus("http://127.0.0.1:8737/audio/other" + i, CacheItem.Status.QUEUED);
        }
        // Runs the eviction's file deletion and its DELETED broadcast.
        runner.run();
        assertFalse(file.exists());
        assertFalse(cache.isReady(TRACK));
        assertEquals(TRACK, runner.last(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // Without a network nothing is queued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(TRACK));
        assertFalse(cache.isReady(TRACK));
    }

    /**
     * Starts a download through the cache from a server that sends 3 of 4 MiB, then waits to be
     * released, and returns its URL once the fetch runs; the test stops the server.
     */
    private String startSlowDownload(AudioCacheService cache, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            // Announces 4 MiB (4 << 20 = 4194304 bytes) but sends only 3 MiB (3145728) at first,
            // so the client keeps waiting for the rest.
            exchange.sendResponseHeaders(200, 4 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                // Blocks this server thread until the test counts the latch down, and the last 1
                // MiB follows only then.
                release.await();
                out.write(new byte[1 << 20]);
            } catch (Exception e) {
                // the client went away
            }
        });
        slow.start();
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
        cache.selectFile("slow.cache");
        runner.run();
        cache.download(url);
        // The FileDownloader start that the cache queued is run by hand, not through run(). run()
        // idles the worker threads until they finish, so it would wait on the held fetch.
        runner.start(shadowOf(runner.app).getNextStartedService());
        // Progress comes once the fetch runs, so that a cancel reaches it.
        runner.await(() -> runner.last(D + "PROGRESS") != null);
        return url;
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        AudioCacheService cache = runner.service(AudioCacheService.class);
        String url = startSlowDownload(cache, release);

        // A cancel older than the running download is ignored.
        runner.start(new Intent("com.kevin.o.chriss.offlinee.FileDownloader.action.CANCEL", null, runner.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", 1L));
        // Only the main looper is idled here, so the held worker thread is not waited on.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(url).status);

        // The cache's own cancel queues a FileDownloader start, which is started by hand for the
        // same reason as in startSlowDownload.
        cache.cancelDownload(url);
        runner.start(shadowOf(runner.app).getNextStartedService());
        // Opening the latch lets the server finish its response after the cancel has already been
        // delivered.
        release.countDown();
        runner.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        // The partial file goes away together with the cancelled download.
        assertFalse(new File(cache.getCacheDirectory(), cache.getItemName(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelEndsAQueuedDownloadWhenItsTurnComes() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        AudioCacheService cache = runner.service(AudioCacheService.class);
        String url = startSlowDownload(cache, release);
        // TRACK is queued behind the held download, and its FileDownloader start is delivered
        // while the first download still runs.
        cache.download(TRACK);
        runner.start(shadowOf(runner.app).getNextStartedService());
        // The cancel for TRACK arrives before its turn; when the worker reaches TRACK, it ends
        // without a file.
        cache.cancelDownload(TRACK);
        runner.start(shadowOf(runner.app).getNextStartedService());
        release.countDown();
        runner.run();
        // Another item's cancel leaves the running download alone, and it completes once released.
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(TRACK).status);
        assertFalse(new File(cache.getFilePath(TRACK)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
