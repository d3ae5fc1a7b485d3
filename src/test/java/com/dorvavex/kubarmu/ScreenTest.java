/*
 * Tests how the screen gets its playlist and how its controls act on it. On the first start
 * Audio454277_PlaylistManager expands the playlist and saves it to Audio454277_playlist.json;
 * later starts load that file, and a stale or unreadable file is expanded again. With the manager
 * disabled, the playlist is built from the resource arrays. The recorded LOADED and EXPANDED
 * broadcasts show which path was taken. The other tests cover the shuffle and repeat indicators
 * and menus, share, refresh, cancelling an expansion and scrolling to the current track.
 */
package com.dorvavex.kubarmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * The number and order of these broadcasts show whether the playlist was read from the saved
     * file or expanded again.
     */
    private static final String LOADED = "com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EXPANDED = "com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    @Test
    public void opensWithThePlaylistExpandedAndSavedThenLoadsTheSavedOne() {
        List<Intent> broadcasts = Host.record(LOADED, EXPANDED);
        ActivityController<Audio454277> first = Host.open();
        Audio454277 screen = first.get();
        assertEquals("Audio", screen.getTitle().toString());
        assertEquals(4, Host.playlistOf(screen).getCount());
        assertEquals("Tone A", Host.playlistOf(screen).getItem(0).title);
        assertEquals("A live stream from the server.", Host.playlistOf(screen).getItem(3).description);
        assertTrue(screen.getFileStreamPath("Audio454277_playlist.json").exists());
        // The first open sends only EXPANDED, because no saved file exists yet.
        assertEquals(1, broadcasts.size());
        assertEquals(EXPANDED, broadcasts.get(0).getAction());
        // The screen is fully torn down and Host.run() runs before it reopens; the second open
        // then sends LOADED and expands nothing.
        first.pause().stop().destroy();
        Host.run();

        Audio454277 again = Host.open().get();
        assertEquals(LOADED, broadcasts.get(1).getAction());
        assertEquals(2, broadcasts.size());
        assertEquals(4, Host.playlistOf(again).getCount());
    }

    @Test
    public void aPlaylistSavedMoreThanADayAgoIsExpandedAgain() throws Exception {
        Host.open().pause().stop().destroy();
        Host.run();
        String saved = new String(Files.readAllBytes(Host.app().getFileStreamPath("Audio454277_playlist.json").toPath()), "UTF-8");
        // This is 25 hours, 90,000,000 ms, before now, which is past the one-day age the test name
        // refers to.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        try (FileOutputStream out = Host.app().openFileOutput("Audio454277_playlist.json", 0)) {
            // Only the timestamp is rewritten: the regex matches the key and its digits, and the
            // rest of the saved playlist stays as it was.
            out.write(saved.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + dayAndHourAgo).getBytes("UTF-8"));
        }
        List<Intent> broadcasts = Host.record(LOADED, EXPANDED);
        Audio454277 screen = Host.open().get();
        assertEquals(1, broadcasts.size());
        assertEquals(EXPANDED, broadcasts.get(0).getAction());
        assertEquals(4, Host.playlistOf(screen).getCount());
    }

    @Test
    public void aSavedFileThatIsNotAPlaylistIsExpandedAgain() throws Exception {
        try (FileOutputStream out = Host.app().openFileOutput("Audio454277_playlist.json", 0)) {
            // Content that does not parse as a playlist leads to an expansion, the same as having
            // no file at all.
            out.write("not a playlist".getBytes("UTF-8"));
        }
        List<Intent> broadcasts = Host.record(LOADED, EXPANDED);
        Audio454277 screen = Host.open().get();
        assertEquals(EXPANDED, broadcasts.get(0).getAction());
        assertEquals(4, Host.playlistOf(screen).getCount());
    }

    @Test
    public void withoutAPlaylistManagerThePlaylistIsBuiltFromTheArrays() {
        // With the manager disabled nothing is broadcast, the list comes from the arrays, where
        // row 3 is titled Live stream, and the menu has no refresh item.
        Host.app().getPackageManager().setComponentEnabledSetting(new ComponentName(Host.app(), Audio454277_PlaylistManager.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        List<Intent> broadcasts = Host.record(LOADED, EXPANDED);
        Audio454277 screen = Host.open().get();
        assertTrue(broadcasts.isEmpty());
        assertEquals("Live stream", Host.playlistOf(screen).getItem(3).title);
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndMenusAndArePersisted() {
        ActivityController<Audio454277> controller = Host.open();
        Audio454277 screen = controller.get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.playlistOf(screen).shuffleMode);
        assertEquals(4, Host.playlistOf(screen).shuffleOrder.size());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The first tap on the repeat indicator gives ONE_TRACK and the second gives ALL_TRACKS;
        // the shuffle tap before them fills shuffleOrder with all four rows.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.playlistOf(screen).repeatMode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.playlistOf(screen).repeatMode);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.playlistOf(screen).repeatMode);
        // Picking the menu item also swaps the indicator icon to the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // After recreation both modes come back from the saved playlist, and onPrepareOptionsMenu
        // is called by hand so the menu checks are set from them before they are read.
        controller.recreate();
        Host.run();
        Audio454277 again = controller.get();
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.playlistOf(again).repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.playlistOf(again).shuffleMode);
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        Audio454277 screen = Host.open().get();
        // Sharing a row sends its title and URL; the share menu sends the screen title until a
        // track plays, and the playing track's title after that.
        screen.onContextItemSelected(Host.item(4, 2));
        assertEquals("Listening to Remote tone http://localhost:8000/remote.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        Host.row(screen, 0).itemView.performClick();
        Host.run();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistWithProgressInTheActionBar() {
        Audio454277 screen = Host.open().get();
        List<Intent> broadcasts = Host.record(EXPANDED);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh action view stays expanded while the expansion runs and collapses once it
        // ends.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.run();
        assertEquals(1, broadcasts.size());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aRefreshThatEndsAfterTheScreenLeftHandsThePlayerTheExpandedPlaylist() {
        ActivityController<Audio454277> controller = Host.open();
        Host.row(controller.get(), 0).itemView.performClick();
        Host.run();
        // The screen is destroyed before Host.run() lets the expansion finish, yet the service
        // still ends up with the same playlist instance the manager holds.
        controller.get().onOptionsItemSelected(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
        controller.pause().stop().destroy();
        Host.run();
        assertSame(Audio454277_PlaylistManager.getCurrentPlaylist(), Host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void aCancelledExpandReportsOneCancelledError() {
        List<Intent> errors = Host.record("com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.ERROR");
        Audio454277_PlaylistManager manager = Host.service(Audio454277_PlaylistManager.class);
        Audio454277_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio454277/list", "List").build());
        // The cancel arrives through onStartCommand before the expand is handled, and exactly one
        // error with status CANCELLED_EXPANDING must follow.
        manager.onStartCommand(new Intent(Audio454277_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(new Intent(Audio454277_PlaylistManager.ACTION_EXPAND));
        Host.idle();
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(Audio454277_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void goToCurrentTrackScrollsTheListToThePlayingTrack() {
        // At h360dp the list cannot show every row, so row 3 loses its view holder when the list
        // scrolls to the top.
        Audio454277 screen = Host.open().get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        // With nothing playing, the menu item only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.recyclerView.scrollToPosition(3);
        Host.idle();
        Host.row(screen, 3).itemView.performClick();
        Host.run();
        screen.recyclerView.scrollToPosition(0);
        Host.idle();
        // Row 3 has no holder here and has one again after the goto; the toast count of one shows
        // this second goto raised no toast.
        assertNull(Host.row(screen, 3));
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        Host.idle();
        assertNotNull(Host.row(screen, 3));
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
