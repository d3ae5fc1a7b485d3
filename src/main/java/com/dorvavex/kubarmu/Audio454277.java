/*
 * Runs a music-player screen: a scrolling playlist with play, pause, previous, next, shuffle and
 * repeat controls that drive a separately running audio playback service. While the screen is
 * visible it is bound to that service and to an audio cache service, and it listens for their
 * local broadcasts and for those of a playlist manager service. The playlist is either built
 * straight from resource arrays or loaded and expanded by the playlist manager. The manager's
 * results replace the activity's playlist and are passed on to the player through
 * syncServicePlaylist. Shuffle and repeat modes are kept in shared preferences and override those
 * stored with a loaded playlist. Row context menus lead to track info, ringtone, notification and
 * alarm sounds, sharing and cache downloads, while a background task keeps each item's cache state
 * in step with files on storage and with the player.
 */
package com.dorvavex.kubarmu;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click handler for every player control and as the adapter's row-click and row-menu
 * listener, so all user input on the screen ends in methods of this one class.
 */
public class Audio454277 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
    private static boolean initialFlag = true;
    /**
     * Static, so one helper is shared by every instance; here it only answers isParentReachable.
     */
    private static AndromoActivity.NavigationHelper sharedActivityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Last toolbar swatch color, applied as the background of the player control bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy; a disconnect does not
     * clear it, so every user checks it for null and most also check isPlaybackActive.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while that receiver is registered, between onStart and
     * onStop; onStart checks the field first, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's callback until onStop or a disconnect; onStart binds the
     * cache service again only while it is false.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is held: startCacheSync starts a new one only when this is null,
     * onStop cancels and clears it, and the cache receiver clears it once it has finished.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text, saved across recreation and reset to 0 whenever
     * new info is shown, so a new track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the info dialog shows; setTrackInfo fills them, the instance
     * state carries them over recreation, and onPrepareDialog hides each section whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved as a
     * parcelable so the lookup can be started again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup, if any; cancelled from the progress dialog, from cancelTrackInfoTask
     * and in onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask currentTrackTask;
    /**
     * Address of the last live stream whose remote lookup failed; isNewBadHtml uses it to skip a
     * repeat lookup. It is volatile so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by the playlist manager service rather than built directly
     * from resources; it decides whether onStop saves the playlist and whether onRestart reloads
     * or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once both the playlist and the player service are present; each
     * place that acts on it clears it.
     */
    private boolean autoPlayPending;
    private boolean resumed;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the current options menu, or null while the menu has not been built or the
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and carried
     * through the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; its OK button and cancel clear it, and onCreate
     * reads it back to pick the playlist reload age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; when the player already holds the same playlist, the service's
     * instance is adopted so both share one current index.
     */
    private Playlist playlist;
    private AudioCacheManager audioCacheManager;
    /**
     * These view references are looked up lazily on first use; onStop clears the seek bar and
     * title view so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this class name in activity_000_classes, or -1 when absent; sharing uses it to
     * fetch a fallback title.
     */
    int activityIndex = -1;
    /**
     * Request code 1 to 3 and playlist index of a ringtone, notification or alarm request that
     * waits on a permission; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so a new message replaces the shown text instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * applyToolbarColors replaces both colors during onCreate; the normal color tints active
     * controls, and the accent, a disabled shade of it, marks modes that are off.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding marks a bind that is in progress, so onStart does not bind again before the
     * connection arrives; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and the handlers for them in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced into the toolbar as an icon; when false it is removed
     * from the menu.
     */
    private boolean shareActionShown = true;
    /**
     * Phase of the pause blink: the next tick shows the current-time view when true and hides it
     * when false, then flips the flag.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and the lookup
     * listeners use it to reach the UI.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested through the AutoPlayTrack intent extra, or -1; it is played once and
     * then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service: on connect it adopts or supplies the playlist and then
     * runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is taken from the local binder's reference; the checks below allow for
            // it being null.
            Audio454277.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            Audio454277.this.serviceBound = true;
            // The controls are refreshed first so they show the service's state before any
            // playlist handover.
            Audio454277.this.updatePlayerUi();
            // A service that is paused on this playlist starts the blinking time display, matching
            // what the Paused broadcast does.
            if (Audio454277.this.audioService != null && Audio454277.this.isPlaybackActive() && Audio454277.this.audioService.getState() == AudioService.State.Paused) {
                Audio454277.this.startTitleBlink();
            }
            // Reconciles the two playlists: an empty service gets ours, the same playlist makes
            // the activity adopt the service's instance, and a different non-empty one is left
            // playing untouched.
            if (Audio454277.this.playlist != null && Audio454277.this.audioService != null) {
                Playlist servicePlaylist = Audio454277.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    // Adopting the service's object keeps the list rows and the player on the same
                    // current index and shuffle order.
                    if (Audio454277.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio454277.this.playlist = servicePlaylist;
                        // Each handover in this class resets the start position to 0 and turns
                        // auto-play off.
                        Audio454277.this.audioService.startPosition = 0;
                        Audio454277.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio454277.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio454277.this.audioService.setPlaylist(Audio454277.this.playlist);
                    Audio454277.this.audioService.startPosition = 0;
                    Audio454277.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over the generic auto-play; both requests
                // are cleared so each runs at most once.
                if (Audio454277.this.autoPlayTrack >= 0) {
                    Audio454277.this.playTrackAt(Audio454277.this.autoPlayTrack);
                    Audio454277.this.autoPlayTrack = -1;
                    Audio454277.this.autoPlayPending = false;
                } else if (Audio454277.this.autoPlayPending) {
                    Audio454277.this.playTrackAt(0);
                    Audio454277.this.autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored modes whether or not a playlist was
            // exchanged.
            Audio454277.this.updateModeIndicators();
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy, so later
        // calls still guard on it.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio454277.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service: it makes the shared cache file current, merges this
     * screen's own cache file into it, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio454277.this.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            Audio454277.this.audioCacheBound = true;
            AudioCacheService service = Audio454277.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // If the service already holds a map under another non-empty name, that map is
                // stored and saved before switching, so its entries are kept; an unnamed map or no
                // map at all switches directly.
                if (service.currentMap != null) {
                    if (!"audio_cache.dat".equals(service.currentFileName)) {
                        if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                            service.setCurrentFile("audio_cache.dat", true);
                        } else {
                            AudioCacheService.putCacheMap(service.currentFileName, service.currentMap);
                            service.saveFile(service.currentFileName);
                            service.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    service.setCurrentFile("audio_cache.dat", false);
                }
            }
            // A per-screen cache file that exists and is not current is handed to the cache loader
            // with merge-and-delete set, folding its entries into the current map.
            AudioCacheService loaderService = Audio454277.this.audioCacheService;
            if ("Audio454277_cache.dat".length() > 0 && !AudioCacheService.isNotFound(loaderService, "Audio454277_cache.dat") && !"Audio454277_cache.dat".equals(loaderService.currentFileName)) {
                Intent intent = new Intent(loaderService, AudioCacheLoader.class);
                intent.putExtra("com.dorvavex.kubarmu.extra.FILENAME", "Audio454277_cache.dat");
                intent.putExtra("com.dorvavex.kubarmu.extra.MERGE_AND_DELETE", true);
                loaderService.startService(intent);
            }
            // The sync can run now that the cache service is present; it still needs a playlist as
            // well.
            Audio454277.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio454277.this.audioCacheBound = false;
            // The cache manager is dropped together with the binding, so nothing keeps using it
            // after the cache service is gone.
            Audio454277.this.audioCacheManager = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible; startTitleBlink and
     * stopTitleBlink post and remove this runnable.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio454277.this.currentTimeView != null) {
                TextView textView = Audio454277.this.currentTimeView;
                boolean show = Audio454277.this.titleBlinkOn;
                if (show) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }
                Audio454277.this.titleBlinkOn = !show;
            }
        }
    });
    /**
     * Refreshes the seek bar and time once, and posts itself again after 1000 ms only while the
     * player is playing, so the loop ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio454277.this.audioService != null && Audio454277.this.seekBar != null) {
                int position = Audio454277.this.audioService.getCurrentPosition();
                // -1 means the player reports no position; the time then reads 0:00.
                if (position != -1) {
                    Audio454277.this.seekBar.setProgress(position);
                    Audio454277.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio454277.this.seekBar.setProgress(position);
                    Audio454277.this.setCurrentTimeText("0:00");
                }
                if (Audio454277.this.audioService.isPlaying()) {
                    Audio454277.this.seekBar.postDelayed(Audio454277.this.progressUpdater, 1000L);
                }
            }
        }
    };

    // Builds the share text "title (artist, album, year)" optionally followed by the track's address.
    private String getListeningText(AudioItem audioItem) {
        // The text starts empty, so an item with neither title nor address yields the listening_to
        // string with an empty argument.
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets appear only if at least one of artist, album or year is present;
                // for title Song, artist Band and year 1999 with no album the result is Song
                // (Band, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // Remote items also get their address after a space, so the shared text carries
                // the stream's link.
                str = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // An untitled item falls back to its address alone.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    str = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * The request code is 1, 2 or 3 (ringtone, notification, alarm), and the track index is the
     * track's place in the playlist. Both stay pending until the permission flow ends.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The pending values are stored before the permission check so the dialog and
        // onRequestPermissionsResult can finish the request later.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Storage write permission is checked on every call.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the dialog explains first; its positive button
            // passes the pending request code, so onRequestPermissionsResult receives 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button keeps the pending request alive; every other
                        // outcome clears it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio454277.this.pendingRequestCode = -1;
                                Audio454277.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio454277.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio454277.this.pendingRequestCode);
                                return;
                            default:
                                Audio454277.this.pendingRequestCode = -1;
                                Audio454277.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio454277.this.pendingRequestCode = -1;
                        Audio454277.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes out directly with the same code, and the
            // pending values stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to sound types: 1 to ringtone, 2 to notification, 3 to alarm. These
        // are the values getSoundTypeName accepts.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request was carried out here, so nothing is pending any more.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillis; PlaylistManagerReceiver handles the LOADED broadcast, and NOT_LOADED there
     * starts an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dorvavex.kubarmu.Audio454277.PlaylistManager.action.LOAD", null, this, Audio454277_PlaylistManager.class);
        intent.putExtra("com.dorvavex.kubarmu.PlaylistManager.extra.FILENAME", "Audio454277_playlist.json");
        intent.putExtra("com.dorvavex.kubarmu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for one item. The empty metadata instance is recognised by
     * identity; with real metadata, a title Radio and stream title News become Radio, two line
     * breaks, News, and the stream text lists status, listeners, peak, maximum and bitrate on
     * separate lines.
     */
    private void setTrackInfo(AudioItem audioItem, IcecastMetadata icecastMetadata) {
        String shoutcastText;
        if (icecastMetadata != null && icecastMetadata != IcecastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = icecastMetadata.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + icecastMetadata.getStreamTitle() : audioItem.title;
            shoutcastText = getString(icecastMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(icecastMetadata.currentListeners), Integer.valueOf(icecastMetadata.listenerLimit)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(icecastMetadata.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(icecastMetadata.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(icecastMetadata.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so those sections stay hidden for info set here.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the playlist item itself.
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a lookup: the task and pending item are cleared at once, and the dialog swap runs on
     * the main thread through uiHandler, so listeners can call this from whatever thread they run
     * on.
     */
    void showTrackInfo(final AudioItem audioItem, final IcecastMetadata icecastMetadata) {
        this.currentTrackTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, then the info dialog
                    // is shown from the top of its text.
                    Audio454277.this.removeDialog(3);
                    Audio454277.this.setTrackInfo(audioItem, icecastMetadata);
                    Audio454277.this.trackInfoScrollY = 0;
                    Audio454277.this.showingTrackInfo = true;
                    Audio454277.this.showDialog(2);
                    Audio454277.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Cancels a running info lookup, so its listener does not open a dialog afterwards.
     */
    void cancelTrackInfoTask() {
        if (this.currentTrackTask != null) {
            this.currentTrackTask.cancel(true);
            this.currentTrackTask = null;
        }
        this.pendingTrackItem = null;
    }

    /**
     * Removing the info dialog, rather than dismissing it, makes the next showDialog build it
     * again for the new track.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * The action bar is prepared again, so its items follow the track info just set.
     */
    void updateTrackInfoButton() {
        supportInvalidateOptionsMenu();
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the accent color as the off state; SHUFFLE tints the
     * current icon in the normal color; any other value falls back to the off look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.normalColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles; switching to SEQUENTIAL only changes the mode and
            // leaves the old shuffle order in the playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copies the activity's shuffle order when its item count matches or
                // it has no items, so both lists follow the same order; with 10 local and 10
                // service items the order is copied, with 12 service items the service reshuffles
                // on its own.
                boolean copyOrder = false;
                Playlist currentPlaylist = this.playlist;
                if (currentPlaylist != null && currentPlaylist.shuffleOrder != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0) {
                        copyOrder = true;
                    } else {
                        copyOrder = currentPlaylist.shuffleOrder.size() == servicePlaylist.items.size();
                    }
                    if (copyOrder) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                    }
                }
                if (!copyOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference file before returning.
                edit.commit();
            }
        }
        // Menu items pass null, so only the toolbar toggles show a toast.
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OFF shows the repeat icon in the accent color; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the repeat icon, both ending in the normal color; other values fall back to
     * the off look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, redraws the indicator
     * and stores it under REPEAT_MODE; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so it tells them apart by the button
     * constant; back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller reports playing and the service holds this playlist;
     * otherwise play is shown, so exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (!playing || !isPlaybackActive()) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or with an empty name; otherwise checks for the file at the
     * path the service builds for that name.
     */
    private boolean isCachedFileExists(String str) {
        return this.audioCacheService != null && str != null && str.length() > 0 && new File(this.audioCacheService.getFilePath(str)).exists();
    }

    /**
     * True for a non-null address other than the last failed one, so a stream whose lookup failed
     * is not queried again.
     */
    private boolean isNewBadHtml(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    /**
     * Used when the app cannot yet write system settings: OK opens the system page for this
     * package with request code 50, and onActivityResult continues the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio454277.this.pendingRequestCode = -1;
                        Audio454277.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dorvavex.kubarmu"));
                        Audio454277.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio454277.this.pendingRequestCode = -1;
                        Audio454277.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio454277.this.pendingRequestCode = -1;
                Audio454277.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the currently playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only with a bound service and a non-null playlist; a service with no playlist
        // receives the new one directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist currentPlaylist = this.playlist;
                boolean same = true;
                // The activity's playlist is compared with the service's field by field; same
                // stays true when they are one object or every compared field matches.
                if (currentPlaylist != servicePlaylist) {
                    if (currentPlaylist instanceof Playlist) {
                        if (!EqualsUtil.equal(servicePlaylist.name, currentPlaylist.name) || !EqualsUtil.equal(servicePlaylist.id, currentPlaylist.id)
                                || !EqualsUtil.equal(servicePlaylist.kind, currentPlaylist.kind) || !EqualsUtil.equal(servicePlaylist.folder, currentPlaylist.folder)
                                || !EqualsUtil.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode) || !EqualsUtil.equal(servicePlaylist.remote, currentPlaylist.remote)
                                || !EqualsUtil.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode) || !EqualsUtil.equal(servicePlaylist.timestamp, currentPlaylist.timestamp)
                                || !EqualsUtil.equal(servicePlaylist.items, currentPlaylist.items) || !EqualsUtil.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When they differ and the service holds some other playlist, the service
                    // keeps its own and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // being played; otherwise the new list is searched for that item, first by
                    // equality and then by address ignoring case.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (currentItem.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Example: the service index no longer matches the playing item and the
                    // reloaded list holds that item at 5; the search finds 5 and the new playlist
                    // is set to it. An index of -1 is not valid, so the new list then keeps its
                    // own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's current state is copied onto the new playlist before the handover.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void showToast(String str) {
        // Null or empty messages are ignored.
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * Passing -1 takes the toolbar theme's text color; if that theme attribute is missing,
     * normalColor keeps its previous value. The accent is then derived as the theme's disabled
     * shade of normalColor, or equals it without a theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                this.normalColor = color;
            }
        } else {
            this.normalColor = color;
        }
        this.accentColor = this.normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getDisabledTextColor(ThemeUtils.wrapTheme(this, themeId), this.normalColor);
        }
        // Play, pause, previous, next, title and times use the normal color; the shuffle and
        // repeat indicators start in the accent until their update methods set them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.normalColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.normalColor);
        }
    }

    /**
     * Arguments are the playlist index and the RingtoneManager sound type. External storage must
     * be mounted, live streams cannot be used, and ringtones need telephony.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for ringtones; the first failure shows a toast and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the actual work from the item, its playlist folder
                    // and the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvavex.kubarmu.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dorvavex.kubarmu.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dorvavex.kubarmu.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use and drops the text if the layout lacks it.
     */
    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * The activity's index is moved first; the item is read through the adapter's playlist, and
     * nothing is played without both an item and a service.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(position) : null) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            // The play action targets the service's own class and carries the index in
            // TRACK_INDEX.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorvavex.kubarmu.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is dropped so the next title update looks it up again.
            this.trackTitleView = null;
            // Setting serviceBinding stops onStart from binding a second time.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Same lazy lookup as the total time; the blink timer toggles this same view.
     */
    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm types; anything else throws, so request
     * codes must be mapped first.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is kept even when the view is missing, so it still reaches the saved state.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Asks the playlist manager to build the playlist again from the track resource arrays: a
     * template with this playlist's id, the stored modes and this class name is placed in the
     * manager first, and the result is saved after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavex.kubarmu.Audio454277.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio454277_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio454277/playlist_880874_367906_454277";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio454277_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dorvavex.kubarmu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454277_track_files);
        intent.putExtra("com.dorvavex.kubarmu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454277_track_titles);
        intent.putExtra("com.dorvavex.kubarmu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454277_track_descriptions);
        intent.putExtra("com.dorvavex.kubarmu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454277_track_types);
        intent.putExtra("com.dorvavex.kubarmu.PlaylistManager.extra.FILENAME", "Audio454277_playlist.json");
        intent.putExtra("com.dorvavex.kubarmu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshAction();
    }

    /**
     * Shows the playlist: the adapter is created once with this activity as all three listeners
     * and afterwards only given the new playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls back to the row stored under listIndex by savePlaylistPosition, defaulting to
        // the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Any playlist change warrants a new cache sync; startCacheSync ignores the call while a
        // task is held.
        startCacheSync();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when it would not cut into playback: the service must be
            // stopped, or paused on a different playlist. Example: autoPlayTrack 4 with the
            // service paused on this playlist plays nothing, yet the request is still cleared.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Brings the playlist's cache state in line with storage once the cache service is connected
     * and a playlist is there; onStop cancels the task.
     */
    private void startCacheSync() {
        // Runs only with a cache service and a playlist and while no task is held; the task reads
        // this activity's fields from its background thread.
        if (this.audioCacheService != null && this.playlist != null && this.cacheSyncTask == null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Modes live in this named file, while the list position uses getPreferences, a file of this
     * activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorvavex.kubarmu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset; Enum.valueOf throws for a stored name that
     * is not a constant. The playlist, service and OFF fallbacks apply only if no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode valueOf;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            valueOf = null;
        }
        if (valueOf != null) {
            return valueOf;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same rules as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, and with a playlist also its
     * player state and current index.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the player service holds a playlist that isSamePlaylist accepts as this one;
     * most UI updates driven by the service are gated on it.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases have no runtime check, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is stored
     * and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Looks up the seek bar if needed, zeroes it and shows 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up again each time because
     * onStop clears it.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaybackActive()) {
                this.seekBar.setEnabled(true);
                // Before the player is prepared there is no duration, so only the progress is
                // zeroed.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text was set, or no_track is shown, so a title or error set from
                    // a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop is started only while playing; progressUpdater stops
                    // itself afterwards.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Seeks only for user drags and only while the service holds this playlist; the
                // time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio454277.this.audioService != null) {
                            if (Audio454277.this.isPlaybackActive()) {
                                Audio454277.this.audioService.seekTo(progress);
                            }
                            Audio454277.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Without a service on this playlist the controls return to the idle state and the
            // list is redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the playlist into the manager's static slot before sending SAVE, so it is in place when
     * the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavex.kubarmu.Audio454277.PlaylistManager.action.SAVE", null, this, Audio454277_PlaylistManager.class);
        intent.putExtra("com.dorvavex.kubarmu.PlaylistManager.extra.FILENAME", "Audio454277_playlist.json");
        Audio454277_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The running flag keeps the runnable from being posted twice.
     */
    private void startTitleBlink() {
        if (this.blinkTimer != null) {
            BlinkTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Needs the time view; it is made visible so stopping the blink does not leave it hidden.
     */
    private void stopTitleBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            BlinkTimer timer = this.blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The indicators follow the stored modes rather than the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onPlaylistItemClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id is the row position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onPlaylistItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454277_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedActivityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the system write-settings page; if writing is now allowed,
     * setSoundWithPermission continues the pending request and checks storage next, otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control taps by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service and starts at its current
                    // index, or 0 without a playlist, with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dorvavex.kubarmu.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvavex.kubarmu.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service while it plays this playlist; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.SkipReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, each with a confirmation toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the playlist position set by the context menu; -1 means the item carries none
     * and it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 shows the progress dialog; onPrepareDialog then starts the lookup for
        // pendingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 check the write-settings permission here and storage inside
        // setSoundWithPermission. A group whose conditions fail breaks out and still returns true
        // at the end.
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningText = getListeningText(audioItem);
                            // An empty share text falls back to listening_to with this screen's
                            // title.
                            String shareText = listeningText.length() == 0 ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : listeningText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live item and then plays it through a
            // PendingIntent to the player service.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from UniqueIds; the system
                        // compares PendingIntents without their extras, so play intents for
                        // different tracks would otherwise resolve to one.
                        int requestCode = UniqueIds.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dorvavex.kubarmu.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvavex.kubarmu.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorvavex.kubarmu.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.dorvavex.kubarmu.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.dorvavex.kubarmu.extra.PLAYLIST_MANAGER_PREFIX", Audio454277_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvavex.kubarmu.extra.TITLE", title);
                        }
                        // A second PendingIntent, for loading this screen's playlist file, travels
                        // inside the play intent.
                        Intent loadIntent = Audio454277_PlaylistManager.createLoadIntent(this, "Audio454277_playlist.json");
                        playIntent.putExtra("com.dorvavex.kubarmu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action with the autoplay extras reaches it by intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dorvavex.kubarmu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvavex.kubarmu.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dorvavex.kubarmu.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorvavex.kubarmu.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Group 12 downloads without playing, by direct call or by intent as above.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dorvavex.kubarmu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dorvavex.kubarmu.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dorvavex.kubarmu.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Group 13 cancels only an item that is QUEUED or DOWNLOADING in the current map,
            // through the file downloader with the cache file name and a timestamp.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.currentMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.currentMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.dorvavex.kubarmu.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dorvavex.kubarmu.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.dorvavex.kubarmu.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.dorvavex.kubarmu.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when the row is the service's current track on
            // this playlist.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Group 18 restarts the row: the player seeks to 0 if the row is current, the cached
            // progress is set to 0 when the cache service is present, and the rows are redrawn if
            // anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or through the DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dorvavex.kubarmu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dorvavex.kubarmu.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen in a fixed order: the controls are inflated and wired, the list is set up,
     * saved state and the intent are read, and only then is the playlist loaded, expanded or
     * built.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio454277_activity_title);
        // The controls stub must be inflated before the buttons below are looked up. NO_ID keeps
        // the inflated layout's own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Finds this class in activity_000_classes: for an entry X the full class name must equal
        // the package name, a dot and X; no match leaves -1.
        if (this.activityIndex == -1) {
            String[] stringArray = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int length = stringArray.length;
            int index = -1;
            for (int i = 0; i < length; i++) {
                if (name.equals(prefix + stringArray[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        // Restores the fields written in onSaveInstanceState, under the same keys. A pending
        // lookup or a showing dialog marks the info as being restored.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A track to play on start may arrive in the AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading, its broadcast will deliver the playlist; a fresh
        // start only works out whether it is expandable, and an expansion in progress shows the
        // refresh progress.
        if (Audio454277_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio454277_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Otherwise an expandable playlist is loaded from its file, with a max age of 0 when
            // track info is showing or being restored and 86400000 ms, 24 hours, otherwise.
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist((this.showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
            } else {
                // A fixed playlist is built at once from the four parallel resource arrays and the
                // stored modes, and shown without waiting for any service.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio454277/playlist_880874_367906_454277";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources resources = getResources();
                playlistExpander.setTracks(resources.getStringArray(R.array.Audio454277_track_files), resources.getStringArray(R.array.Audio454277_track_titles), resources.getStringArray(R.array.Audio454277_track_descriptions), resources.getStringArray(R.array.Audio454277_track_types));
                playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.activityClassName = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        // The volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.getInstance();
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the lookup progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio454277.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio454277.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the lookup and removes dialog 3 so a later request
                // builds it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio454277.this.currentTrackTask != null) {
                            Audio454277.this.currentTrackTask.cancel(true);
                            Audio454277.this.currentTrackTask = null;
                            Audio454277.this.pendingTrackItem = null;
                            Audio454277.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item becomes an always-visible icon or is removed; the refresh item is kept only
     * when needRefreshAction holds, and a deferred progress request is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionShown) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.getInstance();
    }

    /**
     * Cancels a running lookup and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTrackTask != null) {
            this.currentTrackTask.cancel(true);
            this.currentTrackTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the superclass also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // The service's index counts while it holds this playlist, as for the share item.
                int currentIndex = isPlaybackActive() ? this.audioService.getPlaylist().getCurrentIndex() : this.playlist != null ? this.playlist.getCurrentIndex() : -1;
                if (currentIndex != -1 && this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(currentIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Refresh stores the list position first, then rebuilds the playlist from resources.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the prepared player's now-playing text, adding the address of a remote
            // item; without a prepared player it uses the playlist's current item, and with
            // nothing it shares listening_to with the screen title.
            case R.id.share:
                String str = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = getListeningText(this.playlist.getCurrentItem());
                }
                String shareText = str.length() == 0 ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : str;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass is called for them as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return !handled ? super.onOptionsItemSelected(menuItem) : handled;
    }

    /**
     * Saves the list position each time the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        this.resumed = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup behind dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                // Each section has a heading, a separator and a text; all three are hidden
                // together when the value is null or empty and shown together, with the text set,
                // otherwise.
                View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.GONE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.VISIBLE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.GONE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.VISIBLE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.GONE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.VISIBLE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(View.VISIBLE);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // Posting lets the scroll run after the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio454277.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                    // With a description the method ends here; the hiding below runs only without
                    // one.
                    return;
                }
                if (findViewById9 != null) {
                    findViewById9.setVisibility(View.GONE);
                }
                if (findViewById10 != null) {
                    findViewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks the lookup by item kind: live streams query their server, assets read the
            // packaged file, and anything else is read as a stream.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose lookup failed before goes straight to empty metadata; on a
                    // new failure its address is recorded and the dialog still opens with the
                    // item's own title and description.
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        TrackInfoTask.Listener remoteListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onInfoFailed() {
                                Audio454277.this.lastBadHtml = audioItem.uri;
                                Audio454277.this.showTrackInfo(audioItem, IcecastMetadata.empty());
                            }

                            @Override
                            public final void onInfoReady(IcecastMetadata icecastMetadata) {
                                Audio454277.this.showTrackInfo(audioItem, icecastMetadata);
                            }
                        };
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteListener);
                        this.currentTrackTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, IcecastMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                // For files a failure only posts a toast, while success opens the info dialog.
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onInfoFailed() {
                        if (Audio454277.this.uiHandler != null) {
                            Audio454277.this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(Audio454277.this, R.string.unable_to_get_offline_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public final void onInfoReady(IcecastMetadata icecastMetadata) {
                        Audio454277.this.showTrackInfo(audioItem, icecastMetadata);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    this.currentTrackTask = assetInfoTask;
                    try {
                        // Assets sit under the playlist folder: folder music with address a.mp3
                        // opens music/a.mp3, and an empty or absent folder opens a.mp3.
                        String uri = audioItem.uri;
                        // A dialog restored after recreation comes before the reloaded playlist;
                        // the manager still holds the one it loaded, in the same folder.
                        Playlist owner = this.playlist != null ? this.playlist : Audio454277_PlaylistManager.getCurrentPlaylist();
                        String folder = owner != null ? owner.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTrackTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(Audio454277.this, R.string.unable_to_get_offline_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(fileListener);
                this.currentTrackTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so only a toast is posted.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio454277.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu item matching each stored mode; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int shuffleItemId;
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem findItem2 = subMenu.findItem(shuffleItemId);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(repeatItemId);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission; a grant carries out the pending index with
     * the matching sound type, a denial does nothing, and the pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For a managed playlist, returning to the screen redoes an expansion if the last status was
     * EXPANDED, or reloads the saved file up to 24 hours old if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio454277_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field onCreate restores; the dialog's scroll is read from its live view only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with the START action unless a binding exists or is in progress, binds the
     * cache service, and registers each receiver once; updatePlayerUi then shows whatever state is
     * already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dorvavex.kubarmu.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvavex.kubarmu.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound) {
            bindService(new Intent("com.dorvavex.kubarmu.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track change and error.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvavex.kubarmu.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorvavex.kubarmu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorvavex.kubarmu.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorvavex.kubarmu.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvavex.kubarmu.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.dorvavex.kubarmu.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.dorvavex.kubarmu.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.dorvavex.kubarmu.AudioCache.broadcast.LOADED");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter4);
        }
        updatePlayerUi();
    }

    /**
     * Saves a managed playlist unless a save is already running, cancels the sync, unbinds both
     * services, unregisters the receivers and clears the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio454277_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioCacheBound) {
            unbindService(this.cacheConnection);
            this.audioCacheBound = false;
            // The cache service reference is dropped with the binding, so startCacheSync does
            // nothing until the service connects again.
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no swatch color; the text color goes on to applyToolbarColors, where -1 again
     * selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorvavex.kubarmu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavex.kubarmu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results to the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow is decided before the playlist is replaced: it
                // follows when it has no playlist or holds the one being replaced.
                boolean serviceFollows = Audio454277.this.audioService != null && (Audio454277.this.audioService.getPlaylist() == null || Audio454277.this.audioService.getPlaylist().isSamePlaylist(Audio454277.this.playlist));
                // The stored modes override those saved with the playlist.
                Playlist.RepeatMode repeatMode = Audio454277.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio454277.this.getShuffleMode();
                Playlist loadedPlaylist = Audio454277_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio454277.this.playlist = loadedPlaylist;
                    Audio454277.this.playlist.repeatMode = repeatMode;
                    Audio454277.this.playlist.shuffleMode = shuffleMode;
                    Audio454277.this.syncServicePlaylist(Audio454277.this.playlist);
                    Audio454277.this.refreshPlaylistView();
                    Audio454277.this.updateModeIndicators();
                    // A loaded playlist is saved back through the manager; the expanded branch
                    // skips this because the expander was asked to save after expanding.
                    Audio454277.this.savePlaylist();
                    if (serviceFollows) {
                        Audio454277.this.audioService.setPlaylist(Audio454277.this.playlist);
                        Audio454277.this.audioService.startPosition = 0;
                    }
                    Audio454277.this.updatePlayerUi();
                    if (Audio454277.this.audioService != null && Audio454277.this.isPlaybackActive() && Audio454277.this.audioService.getState() == AudioService.State.Paused) {
                        Audio454277.this.startTitleBlink();
                    }
                }
                return;
            }
            // A failed load falls back to expanding from resources.
            if ("com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio454277.this.expandPlaylist();
                return;
            }
            if ("com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollows = Audio454277.this.audioService != null && (Audio454277.this.audioService.getPlaylist() == null || Audio454277.this.audioService.getPlaylist().isSamePlaylist(Audio454277.this.playlist));
                Playlist.RepeatMode repeatMode = Audio454277.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio454277.this.getShuffleMode();
                Playlist expandedPlaylist = Audio454277_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio454277.this.playlist = expandedPlaylist;
                    Audio454277.this.playlist.repeatMode = repeatMode;
                    Audio454277.this.playlist.shuffleMode = shuffleMode;
                    Audio454277.this.syncServicePlaylist(Audio454277.this.playlist);
                    Audio454277.this.refreshPlaylistView();
                    Audio454277.this.updateModeIndicators();
                    if (serviceFollows) {
                        Audio454277.this.audioService.setPlaylist(Audio454277.this.playlist);
                        Audio454277.this.audioService.startPosition = 0;
                    }
                }
                Audio454277.this.hideRefreshAction();
                return;
            }
            // Only an ERROR broadcast with ERROR_EXPANDING changes anything here, by hiding the
            // refresh progress; PlaylistStatus.valueOf throws for an unknown status name.
            if (!"com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dorvavex.kubarmu.Audio454277.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dorvavex.kubarmu.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio454277.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the current map has loaded, its items are synced again. A finished sync is
            // replaced; one still running is left.
            AudioCacheService service = Audio454277.this.audioCacheService;
            // Only a load of the service's current file counts.
            if (service != null && EqualsUtil.equal(intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME"), service.currentFileName)) {
                if (Audio454277.this.cacheSyncTask != null && Audio454277.this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                    Audio454277.this.cacheSyncTask = null;
                }
                Audio454277.this.startCacheSync();
            }
        }
    }

    /**
     * Updates the controls from player broadcasts, ignoring all of them while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio454277.this.isPlaybackActive()) {
                return;
            }
            if ("com.dorvavex.kubarmu.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvavex.kubarmu.extra.STATE");
                intent.getIntExtra("com.dorvavex.kubarmu.extra.PLAYER_TYPE", 0);
                // AudioService.State.valueOf throws for a null or unknown state name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes progress;
                    // Stopped resets and blanks a real title; Playing redraws everything; Paused
                    // shows play and starts the blink.
                    case Preparing:
                        if (Audio454277.this.audioService != null) {
                            Audio454277.this.setTrackTitle(Audio454277.this.audioService.getNowPlayingText());
                        }
                        Audio454277.this.updatePlayPauseButtons(true);
                        Audio454277.this.stopTitleBlink();
                        if (Audio454277.this.seekBar != null) {
                            Audio454277.this.seekBar.setProgress(0);
                        }
                        Audio454277.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio454277.this.resetProgress();
                        Audio454277.this.updatePlayPauseButtons(false);
                        Audio454277.this.stopTitleBlink();
                        if (Audio454277.this.statusText != null && !Audio454277.this.statusText.equals(Audio454277.this.getString(R.string.no_track))) {
                            Audio454277.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio454277.this.updatePlayerUi();
                        Audio454277.this.updatePlayPauseButtons(true);
                        Audio454277.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio454277.this.updatePlayPauseButtons(false);
                        Audio454277.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Audio454277.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavex.kubarmu.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio454277.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dorvavex.kubarmu.extra.SEEK_POSITION", 0);
                    Audio454277.this.seekBar.setProgress(position);
                    Audio454277.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dorvavex.kubarmu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; while stopped, a real title on screen is blanked
                // instead of replaced.
                String text = intent.getStringExtra("com.dorvavex.kubarmu.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio454277.this.getString(R.string.no_track);
                } else if (Audio454277.this.audioService != null && Audio454277.this.audioService.getState() == AudioService.State.Stopped && Audio454277.this.statusText != null && !Audio454277.this.statusText.equals(Audio454277.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio454277.this.setTrackTitle(text);
            } else if (!"com.dorvavex.kubarmu.broadcast.TRACK_CHANGED".equals(action) && "com.dorvavex.kubarmu.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvavex.kubarmu.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio454277.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's playlist and services through it.
         */
        Audio454277 activity;

        /**
         * Returns whether any cache item changed, as a Boolean for onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, since the files only need to be present.
                boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean connected = ConnectivityChecker.isConnected();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // The player's item counts as current only while it plays this playlist;
                    // otherwise AudioItem.empty() is compared instead.
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = this.activity.playlist.getCount();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            // Addresses are compared after normalizeUri and ignoring case.
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A cached flag whose file is gone loses the flag; a DOWNLOADED
                                // item without the flag gets it if the file exists, or drops to
                                // NONE. Example: a cached item whose file was deleted is
                                // unflagged, changed becomes true and the list is redrawn.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.isCachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // When online, a queued cacheable non-live item is sent to the
                                // downloader again; a PLAYING or STREAMING status on any item that
                                // is not current is set to STOPPED.
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and it is left as it is
                            // in any other state.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, with the same rules as above.
                    int count = this.activity.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only if the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
