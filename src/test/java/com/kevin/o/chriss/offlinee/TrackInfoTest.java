/*
 * Drives the info button of an Audioplayer_1622437443_badd7a05ab screen against an HTTP server
 * that ServiceRunner.stub starts over a temporary folder, then checks the dialogs, ticker, toast
 * and fields the lookup leaves. setUp starts a server before each test and tearDown stops it
 * unless the test already did. pressInfo clicks and asserts the loading state; each test then
 * hands runner.await a condition before reading results. The cases are a catalogue hit with
 * artwork, a track missing from the catalogue, and a stopped server.
 */
package com.kevin.o.chriss.offlinee;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept in a field so a test can stop it early and set it to null, which tearDown checks.
     */
    private HttpServer server;
    private ServiceRunner runner;

    @Before
    public void setUp() throws Exception {
        server = ServiceRunner.stub(folder.getRoot());
        runner = new ServiceRunner();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    // Presses the info button: dialog 3 and the ticker show while the lookup runs.
    private Dialog pressInfo(Audioplayer_1622437443_badd7a05ab screen) {
        screen.findViewById(R.id.info).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog is returned so callers can wait until some other dialog becomes the
        // latest.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading_ticker).getVisibility());
        return loading;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void trackInTheCatalogueShowsItsInfoAndArtwork() throws Exception {
        Audioplayer_1622437443_badd7a05ab screen = runner.open(Audioplayer_1622437443_badd7a05ab.class).get();
        Dialog loading = pressInfo(screen);
        // Results are read only after a dialog other than the loading one has become the latest.
        runner.await(() -> ShadowDialog.getLatestDialog() != loading);
        // Dialog id 2 holds the track info; id 3, the loading dialog, must be gone.
        Dialog info = shadowOf(screen).getDialogById(2);
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(info.isShowing());
        assertEquals("Artist: 1001\nCollection: 2001", message(info));
        // The stub server turns an artwork name without a scheme into a link under /audio/ on the
        // Host it was reached by.
        assertEquals("http://127.0.0.1:8737/audio/cover1.png", screen.artworkUrl);
        assertEquals(View.GONE, screen.findViewById(R.id.loading_ticker).getVisibility());
        ImageView artwork = (ImageView) screen.findViewById(R.id.artwork);
        // The artwork loads after the info dialog shows, so it needs a wait of its own.
        runner.await(() -> artwork.getDrawable() != null);
    }

    @Test
    public void trackNotInTheCatalogueKeepsItsOwnTitle() throws Exception {
        Audioplayer_1622437443_badd7a05ab screen = runner.open(Audioplayer_1622436997_d365219355.class).get();
        Dialog loading = pressInfo(screen);
        runner.await(() -> ShadowDialog.getLatestDialog() != loading);
        // The stub answers resultCount 0 for an id it doesn't hold, so both ids are empty and the
        // screen keeps its own track id and title.
        assertEquals("Artist: \nCollection: ", message(ShadowDialog.getLatestDialog()));
        assertEquals("track3.mp3", screen.trackId);
        assertEquals("Third Track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void serviceDownShowsAToast() throws Exception {
        Audioplayer_1622437443_badd7a05ab screen = runner.open(Audioplayer_1622437443_badd7a05ab.class).get();
        // Stopping before the press makes the lookup fail; the null keeps tearDown from stopping
        // it again.
        server.stop(0);
        server = null;
        pressInfo(screen);
        runner.await(() -> "track1.mp3".equals(screen.lastErrorMediaId) && ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // After the failure neither the loading dialog nor the ticker remains.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(View.GONE, screen.findViewById(R.id.loading_ticker).getVisibility());
    }
}
