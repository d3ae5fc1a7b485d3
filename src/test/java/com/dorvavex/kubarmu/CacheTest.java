/*
 * Drives the audio cache end to end under Robolectric, through the screen's context menu and the
 * services Host stands in for: downloads, cancels, restarts, deletes, merges of cache files and
 * loading at a new process start. A local TestServer serves the tone, and Host.run or waitFor lets
 * started services and background threads finish before the checks. Each test starts from
 * Host.reset.
 */
package com.dorvavex.kubarmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Port 8000 matches the TestServer most tests start; tests that serve elsewhere build their
     * address from server.url instead.
     */
    private static final String REMOTE = "http://localhost:8000/remote.wav";
    private static final String PREFIX = "com.dorvavex.kubarmu.";
    /**
     * Only its length counts: the downloaded file and the progress bar's maximum are checked
     * against 20000.
     */
    private static final byte[] TONE = new byte[20000];

    @Before
    public void setUp() {
        Host.reset();
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    /**
     * Idles the main thread until the condition holds, while a download runs on its own thread.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, idling after each sleep so posted
        // results reach the services; the assert fails the test if time runs out.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The screen asks the cache service for a download, whose request runs on the downloader's
     * own thread.
     */
    private static FileDownloader startDownload(Audio454277 screen, int group) {
        // Position 2 is the row these tests expect to hold REMOTE.
        screen.onContextItemSelected(Host.item(group, 2));
        // The service is started but not awaited, so the caller decides when the download may
        // finish.
        return (FileDownloader) Host.start(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void aRemoteTrackIsDownloadedWithProgressShown() throws Exception {
        // The last argument is 100 here and wherever a test must watch the download mid-way, and 0
        // where only the result matters.
        try (TestServer server = new TestServer(8000).serve("/remote.wav", 200, "audio/wav", TONE, 100)) {
            Audio454277 screen = Host.open().get();
            FileDownloader downloader = startDownload(screen, 12);
            assertEquals(CacheItem.Status.QUEUED, cache().getItem(REMOTE).status);
            NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits until the download notification shows some progress, so the next checks see a
            // transfer under way.
            waitFor(() -> {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
            });
            assertEquals(CacheItem.Status.DOWNLOADING, cache().getItem(REMOTE).status);
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            assertEquals(TONE.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) < TONE.length);
            // Lets the downloader's thread finish the file, then run delivers what it started and
            // drains the main thread.
            Host.await(downloader);
            Host.run();
            assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(REMOTE).status);
            assertEquals(TONE.length, new File(cache().getFilePath(REMOTE)).length());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        try (TestServer server = new TestServer(8000).serve("/remote.wav", 200, "audio/wav", TONE, 0)) {
            Audio454277 screen = Host.open().get();
            // Group 11 downloads and then plays, with no step between.
            screen.onContextItemSelected(Host.item(11, 2));
            Host.run();
            AudioService player = Host.service(AudioService.class);
            assertEquals("Remote tone", player.getNowPlayingText());
            assertFalse(player.isStreaming());
            assertTrue(cache().isCached(REMOTE));
        }
    }

    @Test
    public void aDownloadCancelledWhileItRunsLeavesNoFile() throws Exception {
        try (TestServer server = new TestServer(8000).serve("/remote.wav", 200, "audio/wav", TONE, 100)) {
            Audio454277 screen = Host.open().get();
            startDownload(screen, 12);
            // Cancelling only after DOWNLOADING covers a transfer already running, not a merely
            // queued one.
            waitFor(() -> cache().getItem(REMOTE).status == CacheItem.Status.DOWNLOADING);
            screen.onContextItemSelected(Host.item(13, 2));
            Host.run();
            assertEquals(CacheItem.Status.CANCELLED, cache().getItem(REMOTE).status);
            assertFalse(cache().isCached(REMOTE));
            assertEquals(0, new File(cache().getFilePath(REMOTE)).getParentFile().list().length);
        }
    }

    @Test
    public void restartPutsTheSavedPositionBackToTheStart() {
        Audio454277 screen = Host.open().get();
        // A saved position of 4000 ms, which group 18 on position 2 must put back to 0.
        cache().setItemProgress(REMOTE, 4000);
        screen.onContextItemSelected(Host.item(18, 2));
        Host.run();
        assertEquals(0, cache().getItem(REMOTE).progress);
        Host.row(screen, 0).itemView.performClick();
        Host.run();
        // Lets playback of row 0 run past two seconds of the 5000 ms track, so a restart has
        // something to undo.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        screen.onContextItemSelected(Host.item(18, 0));
        Host.run();
        // Back near the start after group 18 on the playing row; under 100 ms leaves room for what
        // the player advanced since.
        assertTrue(Host.service(AudioService.class).getCurrentPosition() < 100);
    }

    @Test
    public void aCachedFileIsDeleted() throws Exception {
        try (TestServer server = new TestServer(8000).serve("/remote.wav", 200, "audio/wav", TONE, 0)) {
            Audio454277 screen = Host.open().get();
            screen.onContextItemSelected(Host.item(12, 2));
            Host.run();
            File file = new File(cache().getFilePath(REMOTE));
            assertTrue(file.exists());
            // Registered before the delete so its broadcast is caught; run then delivers it on the
            // main thread.
            List<Intent> deleted = Host.record(PREFIX + "AudioCache.broadcast.DELETED");
            screen.onContextItemSelected(Host.item(19, 2));
            Host.run();
            assertFalse(file.exists());
            assertFalse(cache().isCached(REMOTE));
            assertEquals(CacheItem.Status.READY, cache().getItem(REMOTE).status);
            assertEquals(file.getPath(), deleted.get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        }
    }

    @Test
    public void aRequestThatNeedsNoDownloadLeavesTheForeground() throws Exception {
        try (TestServer server = new TestServer(8000).serve("/remote.wav", 200, "audio/wav", TONE, 0)) {
            Audio454277 screen = Host.open().get();
            screen.onContextItemSelected(Host.item(12, 2));
            Host.run();
            // The second request finds the track already cached and needs no download, yet the
            // service must still leave the foreground it entered.
            screen.onContextItemSelected(Host.item(12, 2));
            Host.run();
            assertTrue(shadowOf(cache()).isForegroundStopped());
        }
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStoppedDeletesTheFile() throws Exception {
        try (TestServer server = new TestServer(8000).serve("/remote.wav", 200, "audio/wav", TONE, 0)) {
            Audio454277 screen = Host.open().get();
            screen.onContextItemSelected(Host.item(12, 2));
            Host.run();
            File file = new File(cache().getFilePath(REMOTE));
            PausedExecutorService background = new PausedExecutorService();
            // Holds background work instead of running it at once, so the delete is still pending
            // when onDestroy comes; the next setUp puts the run-at-once executor back.
            ShadowPausedAsyncTask.overrideExecutor(background);
            screen.onContextItemSelected(Host.item(19, 2));
            // the system destroys the service while the delete runs
            cache().onDestroy();
            // Only now does the delete run, after the service is gone, and it must still remove
            // the file.
            background.runAll();
            Host.idle();
            assertFalse(file.exists());
        }
    }

    @Test
    public void theCacheIsSavedLoadedAgainAndTheScreensOwnFileMergedOnce() throws Exception {
        String older = "http://localhost:8000/older.wav";
        // Builds the screen's own cache file holding one cached track, which the first open must
        // merge and remove.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setFilePath(older, "older.wav");
        own.setFlag(older, true);
        own.save(Host.app(), "Audio454277_cache.dat");
        try (TestServer server = new TestServer(8000).serve("/remote.wav", 200, "audio/wav", TONE, 0)) {
            ActivityController<Audio454277> first = Host.open();
            assertTrue(cache().isCached(older));
            assertFalse(Host.app().getFileStreamPath("Audio454277_cache.dat").exists());
            first.get().onContextItemSelected(Host.item(12, 2));
            Host.run();
            assertTrue(Host.app().getFileStreamPath("audio_cache.dat").exists());
            first.pause().stop().destroy();
        }
        // Stands for a new process: static maps are gone but files remain, and the screen's own
        // file is written again.
        Host.reset();
        own.save(Host.app(), "Audio454277_cache.dat");
        Host.open();
        assertTrue(cache().isCached(REMOTE));
        assertTrue(cache().isCached(older));
        // This time the own file stays, unlike at the first open, which shows the merge happens
        // only once.
        assertTrue(Host.app().getFileStreamPath("Audio454277_cache.dat").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        try (TestServer server = new TestServer(8000).serve("/remote.wav", 200, "audio/wav", TONE, 0)) {
            Host.open();
            // The temporary path comes from the current map, but the intent names Other_cache.dat
            // as where the result is recorded.
            String path = cache().currentMap.getTempPath(REMOTE);
            new File(path).getParentFile().mkdirs();
            Host.deliver(new Intent(Host.app(), FileDownloader.class)
                    .putExtra(PREFIX + "extra.FROM_URI", REMOTE)
                    .putExtra(PREFIX + "extra.TO_PATH", path)
                    .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "Other_cache.dat")
                    .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            Host.run();
            AudioCacheMap other = AudioCacheMap.load(Host.app(), "Other_cache.dat");
            assertTrue(other.isCached(REMOTE));
            assertEquals(path, other.getFilePath(REMOTE));
            assertFalse(cache().isTracked(REMOTE));
        }
    }

    /**
     * A second process finds the playlist saved by the first, and has it before the cache map.
     */
    @Test
    public void atAColdStartTheLoadedCacheFollowsStorage() throws Exception {
        // A first process opens and closes the screen, which saves its playlist before the cache
        // map below is written.
        Host.open().pause().stop().destroy();
        Host.run();
        Host.reset();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFilePath(REMOTE, "gone.wav");
        saved.setFlag(REMOTE, true);
        saved.save(Host.app(), "audio_cache.dat");
        Host.open();
        assertTrue(cache().isTracked(REMOTE));
        // Loading checks storage: "gone.wav" does not exist, so the item stays tracked but is no
        // longer cached.
        assertFalse(cache().isCached(REMOTE));
    }

    @Test
    public void onStartTheCacheFollowsThePlayer() throws Exception {
        ActivityController<Audio454277> controller = Host.open();
        Host.row(controller.get(), 0).itemView.performClick();
        Host.run();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Coming back to the front must read the player's state again, marking track_1.wav, row 0,
        // as PLAYING.
        controller.pause().stop().start().resume();
        Host.run();
        assertEquals(CacheItem.Status.PLAYING, cache().getItem("track_1.wav").status);
    }

    @Test
    public void aDownloadOfAnUnacceptableTypeFails() throws Exception {
        // An HTML content type behind a .wav name, served from the address server.url gives.
        try (TestServer server = new TestServer(0).serve("/page.wav", 200, "text/html; charset=UTF-8", TONE, 0)) {
            String page = server.url("/page.wav");
            Host.deliver(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, Host.app(), AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", page));
            Host.run();
            assertEquals(CacheItem.Status.ERROR, cache().getItem(page).status);
            assertFalse(new File(cache().getFilePath(page)).exists());
        }
    }

    @Test
    public void aFailedDownloadForAFormerCacheFileIsReleased() throws Exception {
        try (TestServer server = new TestServer(0).serve("/page.wav", 200, "text/html", TONE, 0)) {
            String page = server.url("/page.wav");
            Host.open();
            // Queued for the current cache file, which is then switched before any of the download
            // runs.
            cache().downloadFile(page);
            cache().setCurrentFile("Other_cache.dat", false);
            Host.run();
            // After failing, the item must not stay pending for the former file, and the service
            // must leave the foreground.
            assertFalse(cache().isPending(page));
            assertTrue(shadowOf(cache()).isForegroundStopped());
        }
    }

    @Test
    public void mergingKeepsDownloadedItemsAndDeletesTheirSpareFiles() throws Exception {
        AudioCacheMap ours = new AudioCacheMap(null);
        AudioCacheMap theirs = new AudioCacheMap(null);
        new File(ours.getDirectory()).mkdirs();
        // Stands for theirs' downloaded copy of "a", which the merge must delete when ours' copy
        // wins.
        File spare = new File(ours.getDirectory(), "a2.wav");
        new FileOutputStream(spare).close();
        ours.setFilePath("a", "a1.wav");
        ours.setFlag("a", true);
        // "b" is only queued in ours but downloaded in theirs, so the merge must take theirs'
        // entry.
        ours.setStatus("b", CacheItem.Status.QUEUED);
        theirs.setFilePath("a", "a2.wav");
        theirs.setFlag("a", true);
        theirs.setFilePath("b", "b.wav");
        theirs.setFlag("b", true);
        theirs.setStatus("c", CacheItem.Status.ERROR);
        List<String> deleted = new ArrayList<>();
        // Records each deletion as "uri success", giving "[a true]" when only the spare copy goes.
        ours.deleteListener = (fromUri, path, success) -> deleted.add(fromUri + " " + success);
        ours.mergeFrom(theirs);
        // Ours' "a1.wav" wins, and the bare name comes back as a path inside the map's folder.
        assertTrue(ours.getFilePath("a").endsWith("/a1.wav"));
        assertFalse(spare.exists());
        assertEquals("[a true]", deleted.toString());
        assertTrue(ours.isCached("b"));
        assertEquals(CacheItem.Status.ERROR, ours.getStatus("c"));
    }
}
