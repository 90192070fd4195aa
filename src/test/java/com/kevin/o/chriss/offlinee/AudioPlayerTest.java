/*
 * Drives the two player screens under Robolectric against the stub HTTP server. Each MediaPlayer
 * shadow reports a one-minute source that is ready at once, and every player created is kept in
 * order, so player() gives the newest one. press() clicks and then idles the main looper, so
 * posted work runs before the checks. The first test plays, pauses, downloads, plays the cached
 * file from the same place, and checks that the place outlives the screen and the playback
 * service.
 */
package com.kevin.o.chriss.offlinee;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private static final String TRACK1 = "http://127.0.0.1:8737/audio/track1.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private ServiceRunner runner;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ServiceRunner.stub(folder.getRoot());
        runner = new ServiceRunner(AudioCacheService.ACTION_DOWNLOADED);
        // The device's player: every source plays for a minute, and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A new MediaPlayer can be created for each source, which is why player() takes the last
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private void press(Audioplayer_1622437443_badd7a05ab screen, int button) {
        screen.findViewById(button).performClick();
        // Runs the tasks the click posted to the main thread, so their effects are visible to the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playDownloadAndComeBackToTheSamePlace() throws Exception {
        ActivityController<Audioplayer_1622437443_badd7a05ab> controller = runner.open(Audioplayer_1622437443_badd7a05ab.class);
        Audioplayer_1622437443_badd7a05ab screen = controller.get();
        assertEquals("First Track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The new playlist was saved after it was built.
        assertTrue(screen.getFileStreamPath("Audioplayer_1622437443_badd7a05ab.playlist").exists());

        press(screen, R.id.play_pause);
        // Nothing is cached yet, so the player streams from the URL.
        assertEquals(DataSource.toDataSource(TRACK1), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        // 1500 ms of fake time moves the position to 1500, the place checked after the download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        press(screen, R.id.play_pause);
        assertFalse(player().isPlaying());
        assertTrue(screen.paused);
        assertEquals("Play", ((TextView) screen.findViewById(R.id.play_pause)).getText().toString());

        press(screen, R.id.download);
        // Lets the download finish; the cached file then holds the stub's 3000 bytes.
        runner.run();
        String cached = screen.audioCache.getFilePath(TRACK1);
        assertEquals(3000, new File(cached).length());
        // The screen's cache file is named after the screen.
        assertTrue(screen.getFileStreamPath("Audioplayer_1622437443_badd7a05ab.cache").exists());
        assertEquals(TRACK1, runner.last(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        press(screen, R.id.play_pause);
        // After the download, play uses the local file and resumes at 1500, where the pause left
        // it.
        assertEquals(DataSource.toDataSource(cached), shadowOf(player()).getDataSource());
        assertEquals(1500, player().getCurrentPosition());
        // 500 ms more puts the place at 2000, which the reopened screen must restore.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Leaving saves the place; once no screen is bound the system ends the playback service.
        controller.pause().stop().destroy();
        // Runs the work that leaving the screen queued, then ends the playback service so that the
        // next screen cannot take the position from a live service.
        runner.run();
        runner.service(AudioService.class).onDestroy();
        Audioplayer_1622437443_badd7a05ab again = runner.open(Audioplayer_1622437443_badd7a05ab.class).get();
        assertEquals("First Track", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
        // The restored playlist keeps the screen's name as its id.
        assertEquals("Audioplayer_1622437443_badd7a05ab", again.getPlaylist().id);
        press(again, R.id.play_pause);
        assertEquals(2000, player().getCurrentPosition());
    }

    @Test
    public void secondPlayerUsesItsOwnPlaylist() throws Exception {
        Audioplayer_1622436997_d365219355 screen = runner.open(Audioplayer_1622436997_d365219355.class).get();
        assertEquals("Third Track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(screen.getFileStreamPath("Audioplayer_1622436997_d365219355.playlist").exists());
        press(screen, R.id.play_pause);
        // This screen's playlist starts at track3, not at the first screen's track1.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8737/audio/track3.mp3"), shadowOf(player()).getDataSource());
    }
}
