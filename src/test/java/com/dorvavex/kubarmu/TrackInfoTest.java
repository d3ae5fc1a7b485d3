package com.dorvavex.kubarmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Six numbers come before the stream title, and the title keeps its own comma, so everything
     * after the sixth comma is the title.
     */
    private static final String STATUS_PAGE = "<html><body>3,1,5,32,4,128,Tone, in A</body></html>";

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Returns null for a view that is not VISIBLE, so assertNull means the dialog hid that field.
     */
    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheTrackAndTheStreamStatus() throws Exception {
        try (TestServer server = new TestServer(8000)
                .serve("/7.html", 200, "text/html", STATUS_PAGE.getBytes("UTF-8"), 0)
                .serve("/remote.wav", 200, "audio/wav", new byte[2048], 0)) {
            Audio454277 screen = Host.open().get();
            screen.onContextItemSelected(Host.item(6, 3));
            Host.run();
            // The title field puts the row title and the stream title on either side of a blank
            // line, and the listener line reads currentListeners 3 of listenerLimit 32.
            assertEquals("Live stream\n\nTone, in A", shown(R.id.title_text));
            assertEquals("Stream is online\nListeners: 3 of 32\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps", shown(R.id.shoutcast_text));
            assertEquals("A live stream from the server.", shown(R.id.description_text));
            assertNull(shown(R.id.artist_text));

            // Robolectric prepares a managed dialog only when it creates it, so the fields that
            // onPrepareDialog shows are read from here on.
            screen.onContextItemSelected(Host.item(6, 0));
            Host.run();
            assertEquals("Tone A", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
            assertEquals("A bundled tone of two seconds.", screen.trackInfoDescription);

            screen.onContextItemSelected(Host.item(6, 2));
            Host.run();
            assertEquals("Remote tone", screen.trackInfoTitle);
            // Showing info for the remote tone requested remote.wav exactly once.
            assertEquals(1, (int) server.hits.get("/remote.wav"));
        }
    }

    @Test
    public void aStreamWhosePageFailsIsShownWithoutStatusAndNotAskedAgain() throws Exception {
        try (TestServer server = new TestServer(8000).serve("/7.html", 500, "text/html", new byte[0], 0)) {
            Audio454277 screen = Host.open().get();
            screen.onContextItemSelected(Host.item(6, 3));
            Host.run();
            assertEquals("Live stream", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            // After the 500, the base URL is kept in lastBadHtml; the info opens again without a
            // second request for the page, as the hit count of 1 shows.
            assertEquals("http://localhost:8000/", screen.lastBadHtml);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.run();
            assertFalse(screen.showingTrackInfo);
            screen.onContextItemSelected(Host.item(6, 3));
            Host.run();
            assertTrue(screen.showingTrackInfo);
            assertEquals(1, (int) server.hits.get("/7.html"));
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() {
        Audio454277 screen = Host.open().get();
        // The paused executor holds the lookup until the progress dialog has been cancelled; when
        // the lookup runs afterwards, no info dialog replaces the progress one and
        // currentTrackTask is null.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        screen.onContextItemSelected(Host.item(6, 0));
        Host.run();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        background.runAll();
        Host.run();
        assertFalse(screen.showingTrackInfo);
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(screen.currentTrackTask);
    }

    @Test
    public void anOpenTrackInfoDialogSurvivesRecreation() {
        ActivityController<Audio454277> controller = Host.open();
        controller.get().onContextItemSelected(Host.item(6, 1));
        Host.run();
        controller.recreate();
        Host.run();
        assertTrue(controller.get().showingTrackInfo);
        assertEquals("Tone B", shown(R.id.title_text));
        assertEquals("A bundled tone of three seconds.", shown(R.id.description_text));
    }

    @Test
    public void aLookupRunningAtRecreationStartsAgainBeforeThePlaylistArrives() {
        ActivityController<Audio454277> controller = Host.open();
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        controller.get().onContextItemSelected(Host.item(6, 0));
        Host.idle();
        // From here tasks run as soon as they are submitted, so the lookup that starts again after
        // recreation finishes within Host.run().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        // Robolectric keeps no managed dialogs over a recreation: the system would restore the open
        // progress dialog here, before the reloaded playlist arrives.
        controller.get().showDialog(3);
        Host.run();
        assertTrue(controller.get().showingTrackInfo);
        assertEquals("Tone A", controller.get().trackInfoTitle);
    }

    @Test
    public void theStatusPageNeedsSevenValuesWithNumbersFirst() {
        IcecastMetadata metadata = RemoteInfoTask.parse(STATUS_PAGE);
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(5, metadata.peakListeners);
        assertEquals(32, metadata.listenerLimit);
        assertEquals(128, metadata.bitrate);
        assertEquals("Tone, in A", metadata.getStreamTitle());
        // Only six values, or a non-number among the first six, make parse return null.
        assertNull(RemoteInfoTask.parse("<html><body>3,1,5,32,4,128</body></html>"));
        assertNull(RemoteInfoTask.parse("<html><body>3,1,five,32,4,128,Tone</body></html>"));
    }

    @Test
    public void aStatusPageThatAnswersWithAnErrorFails() throws Exception {
        // Port 0 takes any free port; the 404 makes doInBackground return null even though the
        // body is a valid status page.
        try (TestServer server = new TestServer(0).serve("/7.html", 404, "text/html", STATUS_PAGE.getBytes("UTF-8"), 0)) {
            assertNull(new RemoteInfoTask(null).doInBackground(server.url("/")));
        }
    }
}
