/*
 * Tests AudioCacheService through both the API its binder returns and the intents it is started
 * with, under Robolectric. ServiceRunner holds the service and records broadcasts of the actions
 * named in setUp; last() and actions() read that record. Each test calls runner.run() after
 * selectFile or a command and before checking its outcome. The download tests first start the stub
 * HTTP server on the temporary folder, and stop it before asserting.
 */
package com.kevin.o.chriss.offlinee;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.kevin.o.chriss.offlinee.AudioCacheService.ACTION_DOWNLOADED;
import static com.kevin.o.chriss.offlinee.AudioCacheService.ACTION_ERROR;
import static com.kevin.o.chriss.offlinee.AudioCacheService.ACTION_LOADED;
import static com.kevin.o.chriss.offlinee.AudioCacheService.ACTION_SAVED;
import static com.kevin.o.chriss.offlinee.AudioCacheService.ACTION_STATUS_CHANGE;
import static com.kevin.o.chriss.offlinee.AudioCacheService.EXTRA_FILENAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * URLs on the port that the stub serves; tests that never start the stub use them only as
     * cache keys.
     */
    private static final String K1 = "http://127.0.0.1:8737/audio/track1.mp3";
    private static final String K2 = "http://127.0.0.1:8737/audio/track2.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServiceRunner runner;
    private AudioCacheApi cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        runner = new ServiceRunner(ACTION_SAVED, ACTION_LOADED, ACTION_ERROR, ACTION_STATUS_CHANGE, ACTION_DOWNLOADED);
        AudioCacheService service = runner.service(AudioCacheService.class);
        // The binder is a LocalBinder whose service is the AudioCacheApi; the cast is unchecked
        // because the type argument is erased at run time.
        cache = ((LocalBinder<AudioCacheApi>) service.onBind(new Intent(runner.app, AudioCacheService.class))).getService();
    }

    /**
     * Clears earlier broadcasts first, so that runner.actions() lists only what this command sent.
     */
    private void send(String action, String filename, boolean onlyIfChanged) throws Exception {
        runner.broadcasts.clear();
        runner.start(new Intent(action, null, runner.app, AudioCacheService.class).putExtra(EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, onlyIfChanged));
        runner.run();
    }

    @Test
    public void savesAndLoadsItsCacheFile() throws Exception {
        cache.selectFile("saved.cache");
        runner.run();
        cache.setItemStatus(K1, CacheItem.Status.DOWNLOADED);
        // A null filename with onlyIfChanged set saves the selected file, which ACTION_SAVED
        // reports as saved.cache.
        send(AudioCacheService.ACTION_SAVE_CACHE, null, true);
        assertEquals("saved.cache", runner.last(ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.read(runner.app, "saved.cache", 10).getStatus(K1));
        // Nothing changed since, so nothing is saved.
        send(AudioCacheService.ACTION_SAVE_CACHE, null, true);
        // The second save, with nothing changed, sends no broadcast.
        assertEquals(Arrays.asList(), runner.actions());

        // The file changed on disk: a load brings its items in beside the current ones.
        AudioCacheMap onDisk = AudioCacheMap.read(runner.app, "saved.cache", 10);
        onDisk.setDownloaded(K2, true);
        onDisk.write(runner.app, "saved.cache");
        // An empty filename reloads the selected file; K2, written only on disk, appears, while K1
        // stays ready, so the load merges rather than replaces.
        send(AudioCacheService.ACTION_LOAD_CACHE, "", false);
        assertEquals(Arrays.asList(ACTION_LOADED), runner.actions());
        assertTrue(cache.hasItem(K2));
        assertTrue(cache.isReady(K1));

        // A file that does not exist gives ACTION_ERROR and no other broadcast.
        send(AudioCacheService.ACTION_LOAD_CACHE, "missing.cache", false);
        assertEquals(Arrays.asList(ACTION_ERROR), runner.actions());
    }

    @Test
    public void eachFileKeepsItsItemsAndAMergedFileIsDeleted() throws Exception {
        cache.selectFile("first.cache");
        cache.setItemDownloaded(K1, true);
        cache.selectFile("second.cache");
        runner.run();
        // Selecting another file swaps the items: K1, set under first.cache, is not ready under
        // second.cache.
        assertFalse(cache.isReady(K1));
        cache.setItemDownloaded(K2, true);
        cache.selectFile("first.cache");
        runner.run();
        assertTrue(cache.hasItem(K1));
        assertFalse(cache.isReady(K2));

        runner.broadcasts.clear();
        // Merging brings second.cache's items into the current ones, deletes that file, and marks
        // it as not found in the service's shared preferences.
        cache.loadAndMerge("second.cache");
        runner.run();
        assertEquals("second.cache", runner.last(ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(cache.hasItem(K1));
        assertTrue(cache.hasItem(K2));
        assertFalse(runner.app.getFileStreamPath("second.cache").exists());
        assertTrue(runner.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_second.cache", false));
    }

    @Test
    public void itemQueriesAndSettersGoThroughTheBinder() throws Exception {
        runner.broadcasts.clear();
        cache.setItemStatus(K1, CacheItem.Status.QUEUED);
        cache.setItemIndex(K1, 3);
        // The index can be read back at once, without runner.run().
        assertEquals(3, cache.getItem(K1).index);
        cache.setItemStateAt(K1, 5, CacheItem.Status.ERROR);
        cache.setItemDownloaded(K1, true);
        runner.run();
        List<String> changes = new ArrayList<>();
        for (Intent intent : runner.broadcasts) {
            changes.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " " + intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        }
        // Only the two status changes are broadcast; setItemIndex, setItemStateAt's index and
        // setItemDownloaded add no recorded broadcast.
        assertEquals(Arrays.asList(K1 + " QUEUED", K1 + " ERROR"), changes);
        assertEquals(5, cache.getItem(K1).index);
        assertTrue(cache.hasItem(K1));
        assertTrue(cache.isReady(K1));
        assertFalse(cache.isReady(K2));
        // As this test expects, an unknown key reports READY through getItem while isReady is
        // false.
        assertEquals(CacheItem.Status.READY, cache.getItem(K2).status);
        // K1 has no downloaded file, so its path and name are empty strings.
        assertEquals("", cache.getFilePath(K1));
        assertEquals("", cache.getItemName(K1));
        assertEquals(new File(runner.app.getFilesDir(), "audio_cache").getPath(), cache.getCacheDirectory());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        HttpServer server = ServiceRunner.stub(folder.getRoot());
        cache.selectFile("owner.cache");
        runner.run();
        // The download starts while owner.cache is selected and ends after other.cache has been
        // selected; it must be recorded in owner.cache, not in the map in use.
        cache.download(K1);
        cache.selectFile("other.cache");
        runner.run();
        server.stop(0);
        assertFalse(cache.isReady(K1));
        assertEquals(K1, runner.last(ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        AudioCacheMap owner = AudioCacheMap.read(runner.app, "owner.cache", 10);
        assertTrue(owner.isDownloaded(K1));
        // 3000 bytes is the size of the stub's track1 body, also checked in AudioPlayerTest.
        assertEquals(3000, new File(owner.getFilePath(K1)).length());
    }

    @Test
    public void failedDownloadForAnotherCacheFileGivesBackItsHold() throws Exception {
        HttpServer server = ServiceRunner.stub(folder.getRoot());
        String missing = "http://127.0.0.1:8737/audio/none.mp3";
        cache.selectFile("owner.cache");
        runner.run();
        cache.download(missing);
        cache.selectFile("other.cache");
        runner.run();
        server.stop(0);
        // After the failed download, the service has left the foreground.
        assertTrue(shadowOf(runner.service(AudioCacheService.class)).isForegroundStopped());
        cache.selectFile("owner.cache");
        runner.run();
        // The same URL can be downloaded again and starts FileDownloader, so the failed download
        // released its hold.
        assertTrue(cache.download(missing));
        assertEquals(FileDownloader.class.getName(), shadowOf(runner.app).getNextStartedService().getComponent().getClassName());
    }
}
