/*
 * Runs one set of playlist-manager cases against two manager services that speak the same protocol
 * under different action prefixes, extra prefixes and static accessors. The Enclosed runner runs
 * First and Second as separate test classes. Each passes its service class and prefixes to
 * SharedCases and maps the abstract accessors onto its own manager's static methods. SharedCases
 * sends each action as an intent started through ServiceRunner and reads the answering broadcasts
 * back as a short string such as "PLAYLIST_EXPANDED;PLAYLIST_SAVED;". It then checks the playlist
 * held in the manager's static state and the status stored in shared preferences.
 */
package com.kevin.o.chriss.offlinee;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * What both playlist managers do, sent as their screens send them.
 */
@RunWith(Enclosed.class)
public class PlaylistManagerTest {

    /**
     * Cases for the first manager, whose extra names use a fixed prefix rather than one built from
     * its action prefix.
     */
    public static class First extends SharedCases {
        public First() {
            super(Audioplayer_1622437443_badd7a05ab_PlaylistManager.class,
                    Audioplayer_1622437443_badd7a05ab_PlaylistManager.getActionPrefix(), "com.example.offlinee.PlaylistManager.extra.");
        }

        Playlist current() {
            return Audioplayer_1622437443_badd7a05ab_PlaylistManager.getCurrentPlaylist();
        }

        void setCurrent(Playlist playlist) {
            Audioplayer_1622437443_badd7a05ab_PlaylistManager.setCurrentPlaylist(playlist);
        }

        boolean[] queries(ContextWrapper context) {
            // The order must match the columns of the expected rows in
            // statusQueriesReadTheStoredStatus.
            return new boolean[] {Audioplayer_1622437443_badd7a05ab_PlaylistManager.isLoadingOrExpanding(context),
                    Audioplayer_1622437443_badd7a05ab_PlaylistManager.isSavingOrExpanding(context),
                    Audioplayer_1622437443_badd7a05ab_PlaylistManager.isExpanding(context),
                    Audioplayer_1622437443_badd7a05ab_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING};
        }
    }

    /**
     * Cases for the second manager, whose extra prefix is its EXTRA_PREFIX followed by "extra.".
     */
    public static class Second extends SharedCases {
        public Second() {
            super(Audioplayer_1622436997_d365219355_PlaylistManager.class,
                    Audioplayer_1622436997_d365219355_PlaylistManager.getActionPrefix(), Audioplayer_1622436997_d365219355_PlaylistManager.EXTRA_PREFIX + "extra.");
        }

        Playlist current() {
            return Audioplayer_1622436997_d365219355_PlaylistManager.getLoadedPlaylist();
        }

        void setCurrent(Playlist playlist) {
            Audioplayer_1622436997_d365219355_PlaylistManager.setLoadedPlaylist(playlist);
        }

        boolean[] queries(ContextWrapper context) {
            return new boolean[] {Audioplayer_1622436997_d365219355_PlaylistManager.isLoadingOrExpanding(context),
                    Audioplayer_1622436997_d365219355_PlaylistManager.isSavingOrExpanding(context),
                    Audioplayer_1622436997_d365219355_PlaylistManager.isExpanding(context),
                    Audioplayer_1622436997_d365219355_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING};
        }
    }

    /**
     * The runner annotation is inherited, so each enclosed subclass runs under Robolectric.
     */
    @RunWith(RobolectricTestRunner.class)
    abstract static class SharedCases {
        private static final String ROOT = "http://127.0.0.1:8737/audio/";
        /**
         * The service class that every sent intent names.
         */
        private final Class<? extends Service> type;
        /**
         * Action prefix: actions are prefix + "action." + name, and broadcasts are prefix +
         * "broadcast." + name.
         */
        private final String prefix;
        /**
         * Prefix of every extra name, the reply's STATUS included.
         */
        private final String extra;
        private ServiceRunner runner;

        SharedCases(Class<? extends Service> type, String prefix, String extra) {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
        }

        abstract Playlist current();

        abstract void setCurrent(Playlist playlist);

        // isLoadingOrExpanding, isSavingOrExpanding, isExpanding, and the status is EXPANDING
        abstract boolean[] queries(ContextWrapper context);

        @Before
        public void setUp() throws Exception {
            String b = prefix + "broadcast.";
            runner = new ServiceRunner(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED",
                    b + "PLAYLIST_SAVED", b + "ERROR");
            // The current playlist is static, so it is cleared before each case to keep one case's
            // playlist from reaching the next.
            setCurrent(null);
        }

        // Sends an action with a file name; returns the status of each broadcast that answers.
        private String send(String action, String filename, Object... extras) throws Exception {
            Intent intent = new Intent(prefix + "action." + action, null, runner.app, type).putExtra(extra + "FILENAME", filename);
            // Extras come as name and value pairs: an Integer or a Long is put as such, and any
            // other value is cast to Boolean.
            for (int i = 0; i < extras.length; i += 2) {
                if (extras[i + 1] instanceof Integer) {
                    intent.putExtra(extra + extras[i], (Integer) extras[i + 1]);
                } else if (extras[i + 1] instanceof Long) {
                    intent.putExtra(extra + extras[i], (Long) extras[i + 1]);
                } else {
                    intent.putExtra(extra + extras[i], (Boolean) extras[i + 1]);
                }
            }
            runner.broadcasts.clear();
            runner.start(intent);
            runner.run();
            StringBuilder answer = new StringBuilder();
            for (Intent broadcast : runner.broadcasts) {
                String status = broadcast.getStringExtra(extra + "STATUS");
                // Each broadcast becomes its bare name, then a space and the status if there is
                // one, then a semicolon; an error with status ERROR_SAVING reads "ERROR
                // ERROR_SAVING;".
                answer.append(broadcast.getAction().substring(prefix.length() + "broadcast.".length()))
                        .append(status != null ? " " + status : "").append(';');
            }
            return answer.toString();
        }

        private String expand(String filename, boolean saveAfter) throws Exception {
            // Both managers are given the first player's resource arrays, so both expand the same
            // tracks.
            return send("EXPAND", filename, "FILES_RES_ID", R.array.Audioplayer_1622437443_badd7a05ab_files,
                    "TITLES_RES_ID", R.array.Audioplayer_1622437443_badd7a05ab_titles,
                    "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1622437443_badd7a05ab_descriptions,
                    "TRACK_TYPES_RES_ID", R.array.Audioplayer_1622437443_badd7a05ab_types, "SAVE_AFTER_EXPANDING", saveAfter);
        }

        /**
         * A bare playlist with an id and the stub server's audio root but no tracks, which
         * expanding fills in.
         */
        private static Playlist playlist() {
            Playlist playlist = new Playlist();
            playlist.id = "list";
            playlist.rootUrl = ROOT;
            return playlist;
        }

        @Test
        public void expandSaveAndLoad() throws Exception {
            setCurrent(playlist());
            assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", expand("list.json", true));
            // Expanding yields two tracks, and each URL is the root plus the track's file name.
            assertEquals(2, current().tracks.size());
            assertEquals(ROOT + "track2.mp3", current().tracks.get(1).url);
            assertEquals("Second Track", current().tracks.get(1).title);

            current().currentIndex = 1;
            current().currentPosition = 1234;
            // Playback starts where the expanded playlist is.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            AudioService audio = runner.service(AudioService.class);
            audio.play(ROOT + "track2.mp3");
            runner.idle();
            // Pausing returns the position, which shows that playback started at the expanded
            // playlist's index and position.
            assertEquals(1234, audio.pause());
            assertEquals("PLAYLIST_SAVED;", send("SAVE", "list.json"));
            setCurrent(null);
            // Even with a max age of 0, the file just saved loads.
            assertEquals("PLAYLIST_LOADED;", send("LOAD", "list.json", "MAX_AGE_MILLISECS", 0L));
            assertEquals("list", current().id);
            assertEquals(1, current().currentIndex);
            assertEquals(1234, current().currentPosition);
            // A loaded track keeps its file name as its id.
            assertEquals("track2.mp3", current().tracks.get(1).id);

            // With an empty file name the expansion still succeeds, but no save is reported.
            assertEquals("PLAYLIST_EXPANDED;", expand("", true));
        }

        @Test
        public void loadReportsWhyNothingLoaded() throws Exception {
            // A failed load answers PLAYLIST_NOT_LOADED with a reason, except for an empty file
            // name, which gives an ERROR broadcast.
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", send("LOAD", "none.json"));
            FileOutputStream out = runner.app.openFileOutput("bad.json", Context.MODE_PRIVATE);
            out.write("{not json".getBytes("UTF-8"));
            out.close();
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", send("LOAD", "bad.json"));
            assertEquals("ERROR ERROR_LOADING;", send("LOAD", ""));

            new Playlist.PlaylistLoader(playlist()).save(runner.app, "old.json");
            // Sleeping 20 ms makes the file older than the 10 ms limit below, so it is STALE;
            // without a limit, the same file loads.
            Thread.sleep(20);
            assertEquals("PLAYLIST_NOT_LOADED STALE;", send("LOAD", "old.json", "MAX_AGE_MILLISECS", 10L));
            assertEquals("PLAYLIST_LOADED;", send("LOAD", "old.json"));
        }

        @Test
        public void expandAndSaveNeedAPlaylist() throws Exception {
            // With no current playlist, both expand and save fail with an error status.
            assertEquals("ERROR ERROR_EXPANDING;", expand("list.json", true));
            assertEquals("ERROR ERROR_SAVING;", send("SAVE", "list.json"));
            setCurrent(playlist());
            assertEquals("ERROR ERROR_SAVING;", send("SAVE", ""));
            // The failed saves left no file behind.
            assertFalse(runner.app.getFileStreamPath("list.json").exists());
        }

        @Test
        public void cancelStopsLoadingAndExpanding() throws Exception {
            new Playlist.PlaylistLoader(playlist()).save(runner.app, "list.json");
            Playlist before = playlist();
            setCurrent(before);
            // One cancel, sent before the load starts, ends both the load and the expand that
            // follows.
            runner.start(new Intent(prefix + "action.CANCEL", null, runner.app, type));
            assertEquals("ERROR CANCELLED_LOADING;", send("LOAD", "list.json"));
            // A cancelled load leaves the current playlist as the very same object.
            assertSame(before, current());
            assertEquals("ERROR CANCELLED_EXPANDING;", expand("list.json", true));
        }

        @Test
        public void statusQueriesReadTheStoredStatus() {
            String[] statuses = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
            // One row per stored status, in the order of queries(): LOADING sets only
            // loading-or-expanding, EXPANDING sets all four, SAVING sets only saving-or-expanding,
            // and SAVED sets none.
            boolean[][] expected = {{true, false, false, false}, {true, true, true, true}, {false, true, false, false},
                    {false, false, false, false}};
            for (int i = 0; i < statuses.length; i++) {
                // The preferences file is named by the action prefix less its last character, and
                // commit() writes the status at once so that the queries read it.
                runner.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit()
                        .putString("STATUS", statuses[i]).commit();
                // The status string serves as the failure message, so a failure names the row that
                // broke.
                assertEquals(statuses[i], Arrays.toString(expected[i]), Arrays.toString(queries(runner.app)));
            }
        }
    }
}
