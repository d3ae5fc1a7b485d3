/*
 * Tests Playlist navigation on its own. A helper builds four tracks with a given repeat mode and
 * current index, and the tests trace what next and previous return and where the current index
 * moves, under each repeat mode and under shuffle.
 */
package com.dorvavex.kubarmu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Tracks are indices 0 to 3, and all four come from the same file names.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode, int current) {
        String[] files = {"a.wav", "b.wav", "c.wav", "d.wav"};
        Playlist playlist = new Playlist.PlaylistExpander("Folder/name", "Title").expand(files, files, files, new String[0]).build();
        playlist.repeatMode = repeatMode;
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, 3);
        // Under OFF, next from the last track returns -1 and leaves the index at 3, yet previous
        // still steps back.
        assertEquals(-1, off.next(Playlist.SkipReason.TRACK_FINISHED));
        assertEquals(3, off.getCurrentIndex());
        assertEquals(2, off.previous());
        off.setCurrentIndex(0);
        assertEquals(-1, off.previous());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, 3);
        // ALL_TRACKS wraps: next from 3 gives 0, and previous from that new index gives 3, which
        // shows that next moves the current index.
        assertEquals(0, all.next(Playlist.SkipReason.MANUAL));
        assertEquals(3, all.previous());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, 2);
        // ONE_TRACK repeats only when a track finishes; a MANUAL skip moves on from 2 to 3 and
        // then wraps from 3 to 0.
        assertEquals(2, one.next(Playlist.SkipReason.TRACK_FINISHED));
        assertEquals(3, one.next(Playlist.SkipReason.MANUAL));
        assertEquals(0, one.next(Playlist.SkipReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, 2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The shuffle order begins with the current track, so the loop reads positions 1 to 3 for
        // the rest.
        assertEquals(2, (int) playlist.shuffleOrder.get(0));
        Set<Integer> played = new HashSet<>();
        for (int i = 1; i < 4; i++) {
            int next = playlist.next(Playlist.SkipReason.TRACK_FINISHED);
            assertEquals((int) playlist.shuffleOrder.get(i), next);
            played.add(next);
        }
        assertEquals(3, played.size());
        // Past the fourth track, under OFF, next gives -1; previous then steps back one place in
        // the shuffle order, not in track order.
        assertEquals(-1, playlist.next(Playlist.SkipReason.TRACK_FINISHED));
        assertEquals((int) playlist.shuffleOrder.get(2), playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(playlist.shuffleOrder.get(3));
        // Under ALL_TRACKS, a manual next from the last shuffled track wraps to the first one,
        // track 2.
        assertEquals(2, playlist.next(Playlist.SkipReason.MANUAL));
    }
}
