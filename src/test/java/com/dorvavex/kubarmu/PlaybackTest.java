/*
 * Drives the player screen and its AudioService together under Robolectric. Each test clicks rows,
 * buttons, menu items or context items on Audio454277, or delivers an intent to the service, and
 * then checks the service state and the labels the screen shows. setUp hands every test the opened
 * screen and the running service, which the helpers share. The clock moves only through elapse, so
 * progress, the end of a track and the step from Preparing to playing happen only when a test asks
 * for them.
 */
package com.dorvavex.kubarmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Audio454277 screen;
    private AudioService service;

    @Before
    public void setUp() {
        Host.reset();
        this.screen = Host.open().get();
        this.service = Host.service(AudioService.class);
    }

    /**
     * Runs Host.run() after the click, so a caller can assert on the result straight away.
     */
    private void tap(int id) {
        this.screen.findViewById(id).performClick();
        Host.run();
    }

    private String text(int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    /**
     * Host.run() runs on both sides of the clock step, so work posted before the step and work the
     * step starts are both processed; elapse(2000) on a started track makes time_current read
     * 0:02.
     */
    private static void elapse(long ms) {
        Host.run();
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Host.run();
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() {
        Host.row(this.screen, 1).itemView.performClick();
        Host.run();
        // This is checked before any clock step: the click alone leaves the service Preparing, and
        // only elapse(100) gets it playing.
        assertEquals(AudioService.State.Preparing, this.service.getState());
        elapse(100);
        assertTrue(this.service.isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        // The seek bar's maximum equals Host.DURATION, so its progress is in milliseconds, the
        // same unit as the later seek to 3000.
        assertEquals(Host.DURATION, ((SeekBar) this.screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, this.screen.findViewById(R.id.play).getVisibility());
        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void theButtonsMenuAndSeekBarControlPlayback() {
        Host.row(this.screen, 0).itemView.performClick();
        elapse(100);
        tap(R.id.pause);
        assertTrue(this.service.isPaused());
        // After 500 ms of pause, time_current is INVISIBLE; the play tap makes it VISIBLE again.
        elapse(500);
        assertEquals(View.INVISIBLE, this.screen.findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertTrue(this.service.isPlaying());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.time_current).getVisibility());
        SeekBar seekBar = this.screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; progress
        // 3000 becomes a service position of 3000 ms, shown as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        Host.run();
        assertEquals(3000, this.service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
        tap(R.id.next);
        elapse(100);
        assertEquals("Tone B", text(R.id.track_title));
        tap(R.id.prev);
        elapse(100);
        assertEquals("Tone A", this.service.getNowPlayingText());
        tap(R.id.stop);
        assertTrue(this.service.isStopped());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        elapse(100);
        this.screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.run();
        assertTrue(this.service.isStopped());
    }

    @Test
    public void atTheEndOfATrackTheRepeatModeChoosesTheNext() {
        // The first tap on the repeat indicator gives ONE_TRACK, so when Tone A ends the index
        // stays 0 and playback goes on.
        tap(R.id.indicator_repeat);
        Host.row(this.screen, 0).itemView.performClick();
        elapse(100);
        // Host.DURATION plus 100 ms carries the clock past the end of the track.
        elapse(Host.DURATION + 100);
        assertEquals(0, this.service.getPlaylist().getCurrentIndex());
        assertTrue(this.service.isPlaying());
        // The second tap gives ALL_TRACKS, so the end of row 3, the last row, wraps round to Tone
        // A.
        tap(R.id.indicator_repeat);
        this.screen.onContextItemSelected(Host.item(14, 3));
        elapse(100);
        elapse(Host.DURATION + 100);
        assertEquals("Tone A", this.service.getNowPlayingText());
        // After a third tap, the end of the last row leaves the service stopped.
        tap(R.id.indicator_repeat);
        this.screen.onContextItemSelected(Host.item(14, 3));
        elapse(100);
        elapse(Host.DURATION + 100);
        assertTrue(this.service.isStopped());
    }

    @Test
    public void theItemGroupsPlayPauseAndStopATrack() {
        // Items 15, 16 and 17 act on row 2 in turn: the remote row plays as a stream, then pauses,
        // then stops.
        this.screen.onContextItemSelected(Host.item(15, 2));
        elapse(100);
        assertEquals("Remote tone", this.service.getNowPlayingText());
        assertTrue(this.service.isStreaming());
        this.screen.onContextItemSelected(Host.item(16, 2));
        Host.run();
        assertTrue(this.service.isPaused());
        this.screen.onContextItemSelected(Host.item(17, 2));
        Host.run();
        assertTrue(this.service.isStopped());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItFirst() {
        // This wraps the playlist manager's load intent for the saved file, and the PLAY intent
        // carries it to a service that has no playlist.
        PendingIntent load = PendingIntent.getService(Host.app(), 1, Audio454277_PlaylistManager.createLoadIntent(Host.app(), "Audio454277_playlist.json"), 0);
        this.service.setPlaylist(null);
        Host.deliver(new Intent("com.dorvavex.kubarmu.audio.action.PLAY", null, Host.app(), AudioService.class)
                .putExtra("com.dorvavex.kubarmu.extra.TRACK_INDEX", 1)
                .putExtra("com.dorvavex.kubarmu.extra.PLAYLIST_ID", "Audio454277/playlist_880874_367906_454277")
                .putExtra("com.dorvavex.kubarmu.extra.PLAYLIST_LOAD_INTENT", load));
        // Straight after delivery the playlist is still null; it is loaded and track index 1, Tone
        // B, starts only once Host.run() and elapse have run.
        assertEquals(null, this.service.getPlaylist());
        Host.run();
        elapse(100);
        assertEquals("Audio454277/playlist_880874_367906_454277", this.service.getPlaylist().id);
        assertEquals("Tone B", this.service.getNowPlayingText());
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeReadIsReportedAsAnError() {
        // The shadow player throws this IOException when given remote.wav, the source of row 2.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/remote.wav"), new IOException("unreadable"));
        Host.row(this.screen, 2).itemView.performClick();
        Host.run();
        // The failure leaves the service stopped and unprepared, and the title shows the error
        // text in place of the track name.
        assertTrue(this.service.isStopped());
        assertEquals("Unable to play Remote tone", text(R.id.track_title));
        assertFalse(this.service.isPrepared());
    }
}
