/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. It also writes the current status name to private shared
 * preferences, so the static helpers can report progress from any component. A load reads a
 * PlaylistFile, drops it if it is older than the maximum age, wraps it in a Playlist, stores it in
 * the static current playlist and notifies AudioService. An expand builds a new playlist from the
 * current one plus four string-array resources, and can save it afterwards. A cancel arrives
 * through onStartCommand on the main thread, which flags and cancels the work in progress.
 */
package com.dorvavex.kubarmu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio454277_PlaylistManager extends IntentService
	{

		/**
		 * Set in onCreate, which the framework runs before any intent is handled, so every
		 * broadcast below can rely on it.
		 */
		private android.support.v4.content.LocalBroadcastManager broadcaster;
		/**
		 * Written on the main thread by onStartCommand and read on the worker thread, hence
		 * volatile. Once set, it stays set for the life of this service instance.
		 */
		private volatile boolean cancelled;

		/**
		 * Static so the playlist outlives a service instance, since an IntentService is destroyed
		 * when its queue drains. EXPAND and SAVE act on whatever this holds.
		 */
		private static Playlist currentPlaylist;

		/**
		 * Volatile because onStartCommand and onDestroy cancel these objects on the main thread
		 * while the worker thread is using them.
		 */
		private volatile Playlist.PlaylistExpander playlistExpander;
		private volatile Playlist.PlaylistFile playlistFile;

		/**
		 * In-memory copy of the status that setStatus mirrors to preferences; broadcastError and
		 * the not-loaded broadcast read it.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		public Audio454277_PlaylistManager()
		{
			super("Audio454277_PlaylistManager");
		}

		/**
		 * A max age of 0 switches off the staleness check in loadPlaylist. An intent without this
		 * extra defaults to one day in onHandleIntent instead.
		 */
		static Intent createLoadIntent(Context context, String file)
		{
			Intent intent = new Intent("com.dorvavex.kubarmu.Audio454277.PlaylistManager.action.LOAD", null, context, Audio454277_PlaylistManager.class);
			intent.putExtra("com.dorvavex.kubarmu.PlaylistManager.extra.FILENAME", file);
			intent.putExtra("com.dorvavex.kubarmu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
			return intent;
		}

		/**
		 * Returns null on cancellation, a failed file, a stale file, a missing file or an IO
		 * error. On cancellation or a FAILED state it leaves the status as the caller's LOADING.
		 */
		private Playlist loadPlaylist(String file, long maxAge)
		{
			Playlist playlist = null;

			playlistFile = new Playlist.PlaylistFile();

			if(playlistFile == null)
			{
				return playlist;
			}

			try
			{
				// Captured before loading, so the age is measured from the moment loading began.
				long now = System.currentTimeMillis();

				playlistFile.load(this, file);

				if(playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)
				{
					return playlist;
				}

				// Example: maxAge 86400000 and a file stamped 90000000 ms before now gives an age
				// of 90000000, which is above maxAge, so the status becomes STALE and null is
				// returned.
				long age = now - playlistFile.timestamp;

				// A negative age, meaning a timestamp in the future, also counts as stale. A
				// maxAge of 0 or less skips the check entirely.
				if(maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = new Playlist(playlistFile, this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told here, before onHandleIntent checks for cancellation, so it
				// can receive a playlist whose load is then reported as cancelled.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e)
			{
				// This catch comes before IOException, of which it is a subclass, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		}

		/**
		 * Reads the status from preferences, so it works even when the service is not running, and
		 * returns UNKNOWN if nothing was stored. setStatus stores name(), which valueOf maps back
		 * to the constant.
		 */
		static PlaylistStatus getStatus(ContextWrapper contextWrapper)
		{
			PlaylistStatus status = PlaylistStatus.UNKNOWN;

			SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dorvavex.kubarmu.Audio454277.PlaylistManager", Context.MODE_PRIVATE);

			if(prefs != null && prefs.contains("STATUS"))
			{
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

				status = PlaylistStatus.valueOf(statusName);
			}

			return status;
		}
		

		public static String getActionPrefix()
		{
			return "com.dorvavex.kubarmu.Audio454277.PlaylistManager.";
		}

		/**
		 * The literal action in createLoadIntent matches ACTION_LOAD, and its extra keys match
		 * EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS.
		 */
		public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
		public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
		public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
		public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

		public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
		public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavex.kubarmu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_FILENAME = "com.dorvavex.kubarmu.PlaylistManager.extra.FILENAME";
		public static final String EXTRA_FILES_RES_ID = "com.dorvavex.kubarmu.PlaylistManager.extra.FILES_RES_ID";
		public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavex.kubarmu.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String EXTRA_PLAYLIST_ID = "com.dorvavex.kubarmu.PlaylistManager.extra.PLAYLIST_ID";
		public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavex.kubarmu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String EXTRA_STATUS = "com.dorvavex.kubarmu.PlaylistManager.extra.STATUS";
		public static final String EXTRA_TITLES_RES_ID = "com.dorvavex.kubarmu.PlaylistManager.extra.TITLES_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavex.kubarmu.PlaylistManager.extra.TRACK_TYPES_RES_ID";

		static boolean isExpanding(ContextWrapper contextWrapper)
		{
			return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		}
		

		/**
		 * EXPANDING counts as loading here and as saving in isSaving, so polling either helper
		 * reports busy during an expansion.
		 */
		static boolean isLoading(ContextWrapper contextWrapper)
		{
			PlaylistStatus status = getStatus(contextWrapper);

			return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

		static boolean isSaving(ContextWrapper contextWrapper)
		{
			PlaylistStatus status = getStatus(contextWrapper);

			return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

		/**
		 * Lets other components seed the playlist that later EXPAND and SAVE intents operate on.
		 */
		static void setCurrentPlaylist(Playlist playlist)
		{
			currentPlaylist = playlist;
		}

		/**
		 * A null playlist or a null or empty filename produces ERROR_SAVING plus an error
		 * broadcast. Otherwise the playlist is written to an app-private file, and any IOException
		 * ends in ERROR_SAVING.
		 */
		private void savePlaylist(Playlist playlist, String filename)
		{
			if(playlist == null || filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
			else
			{
				setStatus(PlaylistStatus.SAVING);

				playlistFile = new Playlist.PlaylistFile(playlist);

				if(playlistFile == null)
				{
					return;
				}

				try
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;

					DataOutputStream stream = null;

					try
					{
						// MODE_PRIVATE replaces any existing file of the same name.
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

						playlistFile.write(stream);

						playlistFile.state = Playlist.PlaylistFile.FileState.FINISHED;
					}
					catch(IOException e)
					{
						// The file is marked FAILED before the exception is rethrown to the outer
						// catch, which sets ERROR_SAVING.
						playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;

						throw e;
					}
					finally
					{
						// close sits in a nested finally, so the stream is closed even when flush
						// throws. A flush failure reaches the outer catch like a write failure.
						if(stream != null)
						{
							try
							{
								stream.flush();
							}
							catch(IOException e)
							{
								throw e;
							}
							finally
							{
								stream.close();
							}
						}
					}

					// Reached only when the write, flush and close have all completed without an
					// exception.
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(intent);
				}
				catch(IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}

		/**
		 * commit writes synchronously, so a getStatus call made after this returns sees the new
		 * value. Blocking is tolerable because this runs on the worker thread.
		 */
		private void setStatus(PlaylistStatus status)
		{
			this.status = status;

			SharedPreferences prefs = getSharedPreferences("com.dorvavex.kubarmu.Audio454277.PlaylistManager", Context.MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null)
				{
					editor.putString("STATUS", status.name());

					editor.commit();
				}
			}
		}

		/**
		 * The broadcast carries the current status field, so each caller sets the status before
		 * calling this.
		 */
		private void broadcastError(String filename, String playlistID)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());

			if(filename != null)
			{
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if(playlistID != null)
			{
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
			}

			broadcaster.sendBroadcast(intent);
		}

		static Playlist getCurrentPlaylist()
		{
			return currentPlaylist;
		}

		@Override
		protected void onHandleIntent(Intent intent)
		{
			if(intent == null)
			{
				return;
			}

			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty filename fails at once, before any file access.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// Cancellation wins even when a playlist was loaded, and in that case the static
				// current playlist is not replaced.
				if(cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);

					return;
				}

				// The not-loaded broadcast carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING
				// when the file reported FAILED.
				if(loadedPlaylist != null)
				{
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_PLAYLIST_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = loadedPlaylist;

					intent1.putExtra(EXTRA_FILENAME, filename);
					intent1.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

					broadcaster.sendBroadcast(intent1);
				}
				else
				{
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra(EXTRA_STATUS, status.name());
					intent1.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(intent1);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = getCurrentPlaylist();

				if(currentPlaylist != null)
				{
					Playlist expandedPlaylist = null;

					String currentPlaylistID = currentPlaylist.id;
					// Missing extras default to 0, which is not a valid resource id, so callers
					// must supply all four array ids.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING. Only an empty filename or a false flag suppresses saving.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylist.id);

						return;
					}
					else if(currentPlaylist != null)
					{
						Resources resources = getResources();

						if(resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if(playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);

								// The expander is built with only the id and title, so the
								// remaining metadata is copied across by hand.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.version = currentPlaylist.version;
								playlistExpander.category = currentPlaylist.category;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, so a cancel during expansion discards the
					// result.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylistID);

						return;
					}

					if(expandedPlaylist != null)
					{
						// If save is requested, the status then moves on to SAVING and then to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// Hands the expanded playlist to a running service that holds this playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces the shared playlist, so a later SAVE writes the expanded
						// version.
						Audio454277_PlaylistManager.currentPlaylist = expandedPlaylist;

						intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcaster.sendBroadcast(intent1);

						if(save)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, currentPlaylistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING when no current playlist exists.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			// Runs on the main thread for every start, before the intent is queued, so a cancel
			// can reach work that is still being processed. The cancel intent itself still goes to
			// super and is queued.
			if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				if(playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// The resulting onDestroy cancels any file or expander that is still pending or
				// running.
				stopSelf();
			}

			return super.onStartCommand(intent, flags, startId);
		}

		@Override
		public void onCreate()
		{
			super.onCreate();

			broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		}

		@Override
		public void onDestroy()
		{
			// A file that is mid-save is left alone, so destroying the service does not mark an
			// in-progress write as cancelled.
			if(status != PlaylistStatus.SAVING && playlistFile != null)
			{
				if((playlistFile.state == Playlist.PlaylistFile.FileState.PENDING) || (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}

			// Only a pending or running expander is cancelled; a finished one is left as is.
			if(playlistExpander != null && ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
			{
				playlistExpander.cancel();
			}

			super.onDestroy();
		}
	}
