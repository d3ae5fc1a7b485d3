/*
 * Drives one MediaPlayer from start commands and from the player's callbacks. A PLAY request
 * either plays an index of the held playlist or, when it names another playlist and carries a load
 * intent, fires that intent and waits for the playlist to come back through onPlaylistLoaded. Each
 * state change is copied into the playlist's playerState and broadcast locally, and a bound screen
 * reads position, duration and state through the LocalBinder. The running instance is kept in a
 * static field so the playlist manager's callbacks can reach it.
 */
package com.dorvavex.kubarmu;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist: a bundled track from the playlist's assets folder, a downloaded
 * track from its cached file, any other from the network. It tells the screens what it does
 * through local broadcasts and goes on by the repeat and shuffle modes when a track ends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.dorvavex.kubarmu.";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance, so an
     * older instance's destroy never clears a newer one; volatile because handOver reads it on
     * another thread.
     */
    private static volatile AudioService runningService;

    /**
     * Where the next prepared track starts, in milliseconds.
     */
    int startPosition;
    /**
     * Set by a PLAY request that waits for its playlist; cleared when that playlist plays, when
     * its load intent was cancelled, or by setAutoPlay.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next release; position, duration and seeking all check it
     * because the player cannot answer them before it is prepared.
     */
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    /**
     * The id of the playlist a PLAY request waits for, paired with pendingTrackIndex, the track to
     * play once it arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, where the service's own callbacks run, so takeReloadedPlaylist
     * never runs alongside them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The playlist manager loaded a playlist; a running service that waits for it or holds it takes
     * it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Called on the playlist manager's thread: the playlist reaches the service on the main thread.
     */
    private static void handOver(final Playlist reloaded) {
        final AudioService service = runningService;
        if (service != null && reloaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeReloadedPlaylist(reloaded);
                }
            });
        }
    }

    /**
     * A playlist that a PLAY request waits for is taken and, unless autoplay was turned off since,
     * played. A new copy of the playlist held is taken with the playing track kept current.
     */
    private void takeReloadedPlaylist(Playlist reloaded) {
        // A playlist with a null id never matches here, so it can only be taken by the branch
        // below.
        if (reloaded.id != null && reloaded.id.equals(this.pendingPlaylistId)) {
            this.pendingPlaylistId = null;
            this.playlist = reloaded;
            if (this.autoPlay) {
                this.autoPlay = false;
                play(this.pendingTrackIndex);
            }
        } else if (this.playlist != null && this.playlist != reloaded && this.playlist.isSamePlaylist(reloaded)) {
            for (int i = 0; i < reloaded.getCount(); i++) {
                if (AudioItem.sameItem(reloaded.getItem(i), this.currentItem)) {
                    reloaded.setCurrentIndex(i);
                    break;
                }
            }
            // The copy takes over the player state, since setState writes only to the playlist
            // held at that moment.
            reloaded.playerState = this.state;
            this.playlist = reloaded;
        }
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent gives a null action, which matches no branch.
        if (getPlayAction().equals(action)) {
            // Without the extra the track at index 0 is played.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // A load happens only when both the id and the load intent are given and the held
            // playlist is missing or has another id; otherwise the index is played in the held
            // playlist, and play ignores it when none is held or the index is out of range.
            if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                // Another playlist is loaded first; onPlaylistLoaded then plays the track.
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = index;
                this.autoPlay = true;
                try {
                    // A cancelled intent clears the wait, so a later load of that playlist is not
                    // played by itself.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    this.pendingPlaylistId = null;
                    this.autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; a request while preparing, paused or stopped does
            // nothing.
            if (this.state == State.Playing) {
                this.player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (this.playlist != null && getPrevAction().equals(action)) {
            play(this.playlist.previous());
        } else if (this.playlist != null && getNextAction().equals(action)) {
            play(this.playlist.next(Playlist.SkipReason.MANUAL));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // replay a request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * A paused track goes on where it paused; any other track is prepared from its start.
     */
    private void play(int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = this.playlist.getItem(index);
        if (this.state == State.Paused && this.playlist.isCurrent(index) && item == this.currentItem) {
            this.player.start();
            setState(State.Playing);
            return;
        }
        // The old player is released before a new one is built, so only one MediaPlayer exists at
        // a time and prepared stays false until onPrepared.
        release();
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            // The source is chosen in this order: a bundled asset, then a downloaded file that
            // still exists, then the URI itself over the network; only the last sets streaming.
            File cachedFile = AudioCacheMap.getCachedFile(item.uri);
            this.streaming = false;
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                // An asset is looked up inside the playlist's folder when it has one: folder
                // "jazz" and uri "a.mp3" open "jazz/a.mp3", and with no folder just "a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (cachedFile != null) {
                this.player.setDataSource(cachedFile.getPath());
            } else {
                this.player.setDataSource(item.uri);
                this.streaming = true;
            }
            // TRACK_CHANGED and the new title go out before preparing starts, so screens update
            // even if the track then fails.
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            setState(State.Preparing);
            // prepareAsync returns at once; onPrepared or onError follows later on the main
            // thread, where the player was created.
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.prepared = true;
        // startPosition is never reset here, so a nonzero value applies to every later prepared
        // track until it is changed; 0 starts at the beginning.
        if (this.startPosition > 0) {
            mediaPlayer.seekTo(this.startPosition);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * The playlist names the next track by its repeat and shuffle modes; without one, playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Without a playlist next is -1, and any negative index stops playback instead of playing.
        int next = this.playlist != null ? this.playlist.next(Playlist.SkipReason.TRACK_FINISHED) : -1;
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * The error goes out after the stop, so that the screen shows it rather than the stopped state.
     */
    private void fail() {
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText())));
    }

    private void stop() {
        release();
        setState(State.Stopped);
        // stopSelf ends the started service; a screen still bound keeps it alive until that screen
        // unbinds.
        stopSelf();
    }

    private void release() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    private void setState(State state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        // The state goes out by its enum name, such as "Paused", which a receiver can turn back
        // with State.valueOf.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    void seekTo(int position) {
        // Before preparation a seek is dropped and no POSITION_CHANGED goes out.
        if (this.prepared) {
            this.player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    int getCurrentPosition() {
        // -1 here and from getDuration means no prepared track.
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    State getState() {
        return this.state;
    }

    boolean isPrepared() {
        return this.prepared;
    }

    boolean isPlaying() {
        return this.state == State.Playing;
    }

    boolean isPaused() {
        return this.state == State.Paused;
    }

    boolean isStopped() {
        return this.state == State.Stopped;
    }

    /**
     * True while the track plays from the network rather than from a file on the device.
     */
    boolean isStreaming() {
        return this.streaming;
    }

    AudioItem getCurrentItem() {
        return this.currentItem;
    }

    String getNowPlayingText() {
        return this.currentItem != null ? this.currentItem.title : "";
    }

    Playlist getPlaylist() {
        return this.playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Turned off, a PLAY request that waits for its playlist to load no longer plays it.
     */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is held.
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
