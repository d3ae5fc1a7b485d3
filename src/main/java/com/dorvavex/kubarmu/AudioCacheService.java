/*
 * Runs an Android service that keeps the audio cache map (AudioCacheMap) for one named cache file,
 * starts downloads through FileDownloader, and saves and loads the cache file through
 * AudioCacheSaver and AudioCacheLoader. Those helper services report back by local broadcast, and
 * the four inner receivers turn the reports into map updates and into this service's own
 * AudioCache broadcasts. Each started download raises activeDownloads and keeps a foreground
 * notification up. Each counted result lowers the count, and at zero the map is saved if it
 * changed and the notification is removed. The static cacheMaps table, keyed by cache file name,
 * holds a map before its save starts and is read when a load ends. onCreate must run first,
 * because it sets the broadcast manager and registers every receiver these flows need.
 */
package com.dorvavex.kubarmu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager, so a client bound through onBind can query items of the current
 * map and request downloads and deletes; the same work can also be asked for with start intents in
 * onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{
   /**
    * Static, so every instance of the service shares it and a map registered here outlives
    * onDestroy. putCacheMap creates it on first use; until then getCacheMap returns null for every
    * name.
    */
   private static Map<String, AudioCacheMap> cacheMaps;
   /**
    * Set in onCreate. Every broadcast helper sends through it, so calling one before onCreate
    * throws a NullPointerException.
    */
   LocalBroadcastManager broadcastManager;
   /**
    * Name of the cache file that currentMap belongs to; empty until setCurrentFile runs. Each
    * download request carries it, and the download receiver compares it with the name sent back to
    * decide whether a result belongs to the current map.
    */
   String currentFileName = "";
   private FileDownloaderReceiver downloaderReceiver;
   private NotificationCompat.Builder notificationBuilder;
   private NotificationManager notificationManager;
   /**
    * A cache file waiting to be loaded. When it is non-empty, any save result that
    * AudioCacheSaverReceiver accepts starts loading it; loadFile clears it, as does a LOADED
    * result for the same name.
    */
   private String pendingFileName = "";
   /**
    * URIs whose download was requested or reported as started and has no final result yet. Created
    * on the first add and set back to null when the last URI is removed, so null means nothing is
    * pending.
    */
   private Set<String> pendingUrls;
   /**
    * Receives every status change after the local broadcast for it has been sent; when null it is
    * skipped.
    */
   private AudioCacheManager.StatusListener externalListener;
   /**
    * Number of downloads holding the foreground notification. download raises it once per request
    * sent. A final result lowers it only for a counted download, meaning one for the current file
    * or one still pending. It is clamped at zero before the map is saved and foreground is
    * stopped.
    */
   private int activeDownloads;
   /**
    * Both times come from System.currentTimeMillis and are compared only by hasChangedSinceSave. A
    * successful save sets lastSaveTime from saveStartTime; lastChangeTime moves on every status
    * change and on each accepted load.
    */
   private long lastSaveTime;
   private long lastChangeTime;
   /**
    * When the save in flight started. A completed save covers the changes up to then, not the
    * ones made while it ran.
    */
   private long saveStartTime;
   private AudioCacheSaverReceiver saverReceiver;
   /**
    * Name of the save in flight, empty when none. startSave refuses a second save of the same
    * name, and the saver receiver ignores results that carry a different name.
    */
   private String saveFileName;
   private AudioCacheLoaderReceiver loaderReceiver;
   /**
    * Name of the load in flight, empty when none. Used like saveFileName: it stops a repeated load
    * and drops results for other names.
    */
   private String loaderFileName;
   private AudioCacheUpdaterReceiver updaterReceiver;


   // callback when cached files have been deleted
   private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
   {
      @Override
      public final void onFileDeleted(String fromUri, String path, boolean success)
      {
         // Maps call this with the outcome of a file deletion. Success and failure use the same
         // DELETED and ERROR broadcasts that deleteFile's callback sends, so listeners handle both
         // the same way.
         if(success)
         {
            broadcastDeleted(fromUri, path);
         }
         else
         {
            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
         }
      }
   };
   /**
    * Starts with only the delete listener. onCreate attaches statusListener, so status changes
    * made before onCreate are not broadcast. onDestroy sets the field to null, after which the
    * item setters and queries below do nothing or return defaults.
    */
   AudioCacheMap currentMap = new AudioCacheMap(deleteListener);
   // callback when the status of cached files changes
   private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener()
   {
      @Override
      public final void onStatusChanged(String fileName, CacheItem.Status status)
      {
         // Every status change, from whichever map has this listener, marks the cache as changed,
         // so the next saveIfChanged or ONLY_IF_CHANGED save writes it out.
         lastChangeTime = System.currentTimeMillis();
         broadcastStatusChange(fileName, status);
         if(externalListener != null)
         {
            externalListener.onStatusChanged(fileName, status);
         }
      }
   };
      /**
       * Built once and then reused, so the notification posted by download and the progress
       * updates share one builder, and a setter applied by one caller stays in effect for the next
       * build. The channel id must match the channel that onCreate creates on Android 8 and later.
       */
      private NotificationCompat.Builder getNotificationBuilder()
      {
         if(notificationBuilder == null)
         {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
         .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
         }
         return notificationBuilder;
      }
      /**
       * A set, so a URI added twice (once by download, again on its DOWNLOADING result) keeps a
       * single entry that one removal releases.
       */
      private void addPending(String fromUri)
      {
         if(pendingUrls == null)
         {
            pendingUrls = new ArraySet<String>();
         }
         pendingUrls.add(fromUri);
      }
      /**
       * Sends ERROR with an empty FILE extra and no message. It is used for failures not tied to
       * one item, such as a failed save or load.
       */
      final void broadcastError()
      {
         Intent broadcast = new Intent();
         broadcast.setAction("com.dorvavex.kubarmu.AudioCache.broadcast.ERROR");
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra("com.dorvavex.kubarmu.extra.FILE", "");
         broadcastManager.sendBroadcast(broadcast);
      }
      /**
       * A null or empty name is ignored. A null map removes the entry for that name instead of
       * being stored, which ConcurrentHashMap would reject.
       */
      public static void putCacheMap(String fileName, AudioCacheMap map)
      {
         if(fileName != null && fileName.length() > 0)
         {
            if(cacheMaps == null)
            {
               cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(cacheMaps != null)
            {
               if(map != null)
               {
                  cacheMaps.put(fileName, map);
               }
               else
               {
                  cacheMaps.remove(fileName);
               }
            }
         }
      }
      /**
       * Reads the flag that markNotFound writes to the same private preferences, under the name
       * prefixed with notfound_; for example the name a.dat is kept under notfound_a.dat. An empty
       * name or an unset flag gives false.
       */
      static boolean isNotFound(Context context, String fileName)
      {
         boolean notFound = false;
         if(fileName.length() > 0)
         {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(sp != null)
            {
               notFound = sp.getBoolean("notfound_" + fileName, false);
            }
         }
         return notFound;
      }
      private void saveIfChanged()
      {
         // Saves the current map under currentFileName only when something changed after the last
         // completed save. startSave still skips an empty name and a save of that name already
         // running.
         if(hasChangedSinceSave())
         {
            startSave(currentFileName, currentMap);
         }
      }
      final void saveFile(String fileName)
      {
         // Saves whether or not anything changed, and the name may differ from currentFileName, so
         // the current map can be written under another cache file name.
         startSave(fileName, currentMap);
      }
      private void startSave(String fileName, AudioCacheMap cacheMap)
      {
         // Skips a null or empty name, a null map and a name whose save is still in flight. When
         // it skips an in-flight name, changes made meanwhile stay marked unsaved, because on
         // success lastSaveTime only reaches the earlier saveStartTime.
         if(fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(saveFileName))
         {
            Intent service = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts; the intent carries
            // only the name.
            putCacheMap(fileName, cacheMap);
            service.putExtra("com.dorvavex.kubarmu.extra.FILENAME", fileName);
            saveFileName = fileName;
            // Taken when the save starts, not when it ends. A change at time 1300 during a save
            // started at 1200 stays newer than the lastSaveTime of 1200 that success sets, so it
            // is saved again later.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service so it can be started while the app is in the
            // background on Android 8 and later.
            ContextCompat.startForegroundService(this, service);
         }
      }
      public final void setItemProgress(String fromUri, int progress)
      {
         // These three setters do nothing once onDestroy has set currentMap to null.
         if(currentMap != null)
         {
            currentMap.setProgress(fromUri, progress);
         }
      }
      public final void setItemFlag(String fromUri, boolean flag)
      {
         if(currentMap != null)
         {
            currentMap.setFlag(fromUri, flag);
         }
      }
      public final void setItemStatus(String fromUri, CacheItem.Status status)
      {
         if(currentMap != null)
         {
            currentMap.setStatus(fromUri, status);
         }
      }
      /**
       * Used for both cancelled saves and cancelled loads; the FILENAME extra is the only thing
       * that tells listeners which file it was.
       */
      final void broadcastCancelled(String fileName)
      {
         Intent broadcast = new Intent();
         broadcast.setAction("com.dorvavex.kubarmu.AudioCache.broadcast.CANCELLED");
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra("com.dorvavex.kubarmu.extra.FILENAME", fileName);
         broadcastManager.sendBroadcast(broadcast);
      }
      /**
       * Also sent for a download of another cache file once AudioCacheUpdater reports it stored.
       */
      final void broadcastDownloaded(String fromUri, String toPath)
      {
         Intent broadcast = new Intent();
         broadcast.setAction("com.dorvavex.kubarmu.AudioCache.broadcast.DOWNLOADED");
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra("com.dorvavex.kubarmu.extra.FROM_URI", fromUri);
         broadcast.putExtra("com.dorvavex.kubarmu.extra.TO_PATH", toPath);
         broadcastManager.sendBroadcast(broadcast);
      }
      /**
       * Makes fileName the current file. If no map is registered for it, a fresh empty map becomes
       * current, is registered, and a load is started; its LOADED result, accepted only while this
       * name is still current, calls back here with merge set. If a map is registered, it gets
       * this service's listeners and becomes current.
       */
      final void setCurrentFile(String fileName, boolean merge)
      {
         AudioCacheMap cached = getCacheMap(fileName);
         if(cached == null)
         {
            currentMap = new AudioCacheMap(deleteListener);
            currentMap.statusListener = statusListener;
            putCacheMap(fileName, currentMap);
            loadFile(fileName);
         }
         else
         {
            cached.deleteListener = deleteListener;
            cached.statusListener = statusListener;
            // With merge set, the registered map first takes in the items of the previous current
            // map. The merge is skipped when the registered map already is the current one, so a
            // map is never merged into itself.
            if(merge && currentMap != null && cached != currentMap)
            {
               cached.mergeFrom(currentMap);
            }
            currentMap = cached;
         }
         // Set last, so during the steps above currentFileName still names the previous file.
         currentFileName = fileName;
      }
      /**
       * Returns null for a null or empty name, before the first putCacheMap, and for a name with
       * nothing registered.
       */
      public static AudioCacheMap getCacheMap(String fileName)
      {
         if(fileName != null && fileName.length() > 0 && cacheMaps != null)
         {
            return cacheMaps.get(fileName);
         }
         return null;
      }
      /**
       * Returns true when the URI is already pending, is already cached with its file still on
       * disk, or a request was sent. Returns false for a null or empty URI, when there is no
       * current map, and when there is no network. A cached item whose file is gone falls through
       * to a new download, as does any item when downloadIfAlreadyOnDisk is set.
       */
      public final boolean download(String fromUri, boolean downloadIfAlreadyOnDisk, boolean autoPlay, PendingIntent autoPlayIntent)
      {
         boolean downloaded = false;
         // a download for this URI is already in progress
         if(isPending(fromUri))
         {
            // Returning true without sending a second request keeps activeDownloads from counting
            // the same URI twice.
            return true;
         }
         if(currentMap != null && fromUri != null && fromUri.length() > 0)
         {
            // if the item is already downloaded and we don't need to re-download it, broadcast that the item has
            // already been downloaded
            if(!downloadIfAlreadyOnDisk && currentMap.isCached(fromUri))
            {
               String toPath = currentMap.getFilePath(fromUri);
               File cachedFile = new File(toPath);
               if(cachedFile.exists())
               {
                  // Only the status changes to READY here. activeDownloads and pendingUrls are
                  // left alone because nothing was started.
                  currentMap.setStatus(fromUri, CacheItem.Status.READY);
                  // send a message to let listeners know that the item was already cached
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.dorvavex.kubarmu.AudioCache.broadcast.ALREADY_IN_CACHE");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra("com.dorvavex.kubarmu.extra.FROM_URI", fromUri);
                  broadcast.putExtra("com.dorvavex.kubarmu.extra.TO_PATH", toPath);
                  broadcastManager.sendBroadcast(broadcast);
                  downloaded = true;
               }
            }
            if(!downloaded)
            {
               // if the network is available, set the status to queued and send the download request
               if(ConnectivityChecker.isConnected())
               {
                  // The notification goes up before the request is sent. Its text is cleared
                  // because the shared builder may still hold the file name from the last progress
                  // update.
                  Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                  // Counted before the request starts, and each counted final result lowers it
                  // again. Calling startForeground for another download replaces the notification
                  // with the same id.
                  ++activeDownloads;
                  startForeground(R.id.audio_download_notification, notification);
                  // set the status to queued, which will later be set to DOWNLOADING when another service
                  // lets us know that the download has started
                  currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                  // make the directories if necessary
                  new File(currentMap.getDirectory()).mkdirs();
                  String tempPath = currentMap.getTempPath(fromUri);
                  // The item points at the temporary path while it downloads. TO_PATH is read back
                  // from the map, so the map and the request always name the same path.
                  currentMap.setFilePath(fromUri, tempPath);
                  Intent downloader = new Intent(this, FileDownloader.class);
                  downloader.putExtra("com.dorvavex.kubarmu.extra.FROM_URI", fromUri);
                  downloader.putExtra("com.dorvavex.kubarmu.extra.TO_PATH", currentMap.getFilePath(fromUri));
                  // accept only audio
                  downloader.putExtra("com.dorvavex.kubarmu.extra.ACCEPT_HEADER", "audio/*");
                  downloader.putExtra("com.dorvavex.kubarmu.extra.AUTOPLAY", autoPlay);
                  // tell FileDownloader which AudioCacheMap should store this file
                  downloader.putExtra("com.dorvavex.kubarmu.extra.AUDIO_CACHE_FILENAME", currentFileName);
                  downloader.putExtra("com.dorvavex.kubarmu.extra.TIMESTAMP", System.currentTimeMillis());
                  if(autoPlayIntent != null)
                  {
                     downloader.putExtra("com.dorvavex.kubarmu.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  }
                  downloader.putExtra("com.dorvavex.kubarmu.extra.OVERWRITE", false);
                  // On top of the audio Accept header, the downloader is told not to overwrite and
                  // gets a list of unacceptable types that holds only HTML.
                  ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                  unacceptableMimeTypes.add("text/html");
                  downloader.putStringArrayListExtra("com.dorvavex.kubarmu.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                  startService(downloader);
                  // Marked pending only after the service has been started; from now on a repeat
                  // call for this URI returns true at the top without another request.
                  addPending(fromUri);
                  downloaded = true;
               }
            }
         }
         return downloaded;
      }
      final boolean isPending(String fromUri)
      {
         // False for a null URI and when nothing is pending.
         return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
      }
      final void broadcastStatusChange(String fromUri, CacheItem.Status status)
      {
         // send a message to let listeners know that the status has changed
         Intent broadcast = new Intent();
         broadcast.setAction("com.dorvavex.kubarmu.AudioCache.broadcast.STATUS_CHANGE");
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         // The status is sent as its enum constant name, so a receiver can turn it back with
         // CacheItem.Status.valueOf.
         broadcast.putExtra("com.dorvavex.kubarmu.extra.STATUS", status.name());
         broadcast.putExtra("com.dorvavex.kubarmu.extra.FILE", fromUri);
         broadcastManager.sendBroadcast(broadcast);
      }
      final void loadFile(String fileName)
      {
         // Skips a null or empty name and a name whose load is already running.
         if(fileName != null && fileName.length() > 0 && !fileName.equals(loaderFileName))
         {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.dorvavex.kubarmu.extra.FILENAME", fileName);
            loaderFileName = fileName;
            startService(service);
            // Starting the load of the waiting file clears it, so AudioCacheSaverReceiver does not
            // start it a second time.
            if(fileName.equals(pendingFileName))
            {
               pendingFileName = "";
            }
         }
      }
      public final boolean downloadFile(String fromUri)
      {
         // Downloads only when the file is not already cached on disk, with no autoplay.
         return download(fromUri, false, false, null);
      }
      final void broadcastDeleted(String fromUri, String path)
      {
         Intent broadcast = new Intent();
         broadcast.setAction("com.dorvavex.kubarmu.AudioCache.broadcast.DELETED");
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra("com.dorvavex.kubarmu.extra.FROM_URI", fromUri);
         broadcast.putExtra("com.dorvavex.kubarmu.extra.TO_PATH", path);
         broadcastManager.sendBroadcast(broadcast);
      }
      final void broadcastFileError(String fileName, String message)
      {
         Intent broadcast = new Intent();
         broadcast.setAction("com.dorvavex.kubarmu.AudioCache.broadcast.ERROR");
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra("com.dorvavex.kubarmu.extra.ERROR_MESSAGE", message);
         broadcast.putExtra("com.dorvavex.kubarmu.extra.FILE", fileName);
         broadcastManager.sendBroadcast(broadcast);
      }
      /**
       * Returns true whenever the network is up and the item is cached, before the file is
       * actually removed; the real outcome arrives later as a DELETED or ERROR broadcast. If the
       * file is already gone from disk, the flag and status are reset at once and nothing is
       * broadcast. An empty path still returns true and changes nothing.
       */
      public final boolean deleteFile(final String fromUri)
      {
         boolean deleted = false;
         if(currentMap != null && fromUri != null && fromUri.length() > 0)
         {
            // the user can only delete the file if the network is connected and if the file is on disk
            if(ConnectivityChecker.isConnected() &&
               currentMap.isCached(fromUri))
            {
               final String path = currentMap.getFilePath(fromUri);
               if(path != null && path.length() > 0)
               {
                  File cachedFile = new File(path);
                  if(cachedFile.exists())
                  {
                     FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback()
                     {
                        // This runs after the delete task finishes and reads the currentMap field
                        // at that time. If the current file changed meanwhile, the flag and status
                        // are reset in the newer map; after onDestroy there is none to reset.
                        public final void onFinished(boolean filesDeleted)
                        {
                           if(filesDeleted)
                           {
                              if(currentMap != null)
                              {
                                 currentMap.setFlag(fromUri, false);
                                 currentMap.setStatus(fromUri, CacheItem.Status.READY);
                              }
                              broadcastDeleted(fromUri, path);
                           }
                           else
                           {
                              broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                           }
                        }
                     };
                     FileDeleteTask task = new FileDeleteTask(callback);
                     task.execute(path);
                  }
                  else
                  {
                     currentMap.setFlag(fromUri, false);
                     currentMap.setStatus(fromUri, CacheItem.Status.READY);
                  }
               }
               // as long as the item is cached we return true
               deleted = true;
            }
         }
         return deleted;
      }
      /**
       * These four queries read only the current map. After onDestroy they give an empty item,
       * false, false and an empty path.
       */
      public final CacheItem getItem(String fromUri)
      {
         if(currentMap != null)
         {
            return currentMap.getItem(fromUri);
         }
         // empty item
         return CacheItem.empty();
      }
      public final boolean isTracked(String fromUri)
      {
         if(currentMap != null)
         {
            return currentMap.isTracked(fromUri);
         }
         return false;
      }
      public final boolean isCached(String fromUri)
      {
         if(currentMap != null)
         {
            return currentMap.isCached(fromUri);
         }
         return false;
      }
      public final String getFilePath(String fromUri)
      {
         if(currentMap != null)
         {
            return currentMap.getFilePath(fromUri);
         }
         return "";
      }
      final void broadcastLoaded(String fileName)
      {
         Intent broadcast = new Intent();
         broadcast.setAction("com.dorvavex.kubarmu.AudioCache.broadcast.LOADED");
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra("com.dorvavex.kubarmu.extra.FILENAME", fileName);
         broadcastManager.sendBroadcast(broadcast);
      }
   @Override
   public IBinder onBind(Intent intent)
   {
      // Each bind gets a new LocalBinder that holds this service.
      return new LocalBinder<AudioCacheService>(this);
   }
   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
      ConnectivityChecker.init(this);
      notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      // Android 8 and later need this channel before a notification posted on it can show. Low
      // importance, no lights, no vibration, no badge and a hidden lock screen entry keep the
      // download progress quiet.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
           NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         notificationManager.createNotificationChannel(channel);
      }
      // If the field holds the shared EMPTY map, a fresh map replaces it, so the status listener
      // set on the next line is never attached to the shared instance.
      if(currentMap == null || currentMap == AudioCacheMap.EMPTY)
      {
         currentMap = new AudioCacheMap(deleteListener);
      }
      currentMap.statusListener = statusListener;
      // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
      // these receivers. onDestroy unregisters each one and sets its field back to null.
      if(downloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.dorvavex.kubarmu.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.dorvavex.kubarmu.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.dorvavex.kubarmu.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.dorvavex.kubarmu.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.dorvavex.kubarmu.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if(downloaderReceiver != null)
         {
            broadcastManager.registerReceiver(downloaderReceiver, filter);
         }
      }
      if(saverReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.dorvavex.kubarmu.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.dorvavex.kubarmu.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.dorvavex.kubarmu.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if(saverReceiver != null)
         {
            broadcastManager.registerReceiver(saverReceiver, filter);
            saveFileName = "";
         }
      }
      if(loaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.dorvavex.kubarmu.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.dorvavex.kubarmu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.dorvavex.kubarmu.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.dorvavex.kubarmu.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if(loaderReceiver != null)
         {
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loaderFileName = "";
         }
      }
      if(updaterReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.dorvavex.kubarmu.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.dorvavex.kubarmu.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.dorvavex.kubarmu.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if(updaterReceiver != null)
         {
            broadcastManager.registerReceiver(updaterReceiver, filter);
         }
      }
   }
   @Override
   public void onDestroy()
   {
      // Receivers are unregistered first, so no helper result can reach the map while it is being
      // let go. saveFileName is cleared along with its receiver, so the saveIfChanged below can
      // start a save even while an earlier one is still running; that save's result is no longer
      // received.
      if(downloaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if(saverReceiver != null)
      {
         broadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         saveFileName = "";
      }
      if(loaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loaderFileName = "";
      }
      if(updaterReceiver != null)
      {
         broadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }
      // A last save of any unsaved changes under currentFileName, started before currentMap is
      // dropped.
      saveIfChanged();
      if(currentMap != null)
      {
         // The map may stay registered in the static cacheMaps, so its listeners are detached to
         // stop it from calling into this destroyed service.
         currentMap.statusListener = null;
         currentMap.deleteListener = null;
      }
      currentMap = null;
      super.onDestroy();
   }
   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Each action is matched by its string. START and SET_ITEM take no further action.
      String action = intent.getAction();
      if(action.equals("com.dorvavex.kubarmu.AudioCache.action.START"))
      {
      }
      else if(action.equals("com.dorvavex.kubarmu.AudioCache.action.SAVE_CACHE"))
      {
         String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME");
         // A missing or empty FILENAME falls back to currentFileName. If that is empty too,
         // startSave skips the save.
         if(fileName == null || fileName.length() == 0)
         {
            if(currentFileName != null && currentFileName.length() > 0)
            {
               fileName = currentFileName;
            }
         }
         // With ONLY_IF_CHANGED set, a save starts only when something changed after the last
         // completed save; without it, a save always starts.
         boolean onlyIfChanged = intent.getBooleanExtra("com.dorvavex.kubarmu.extra.ONLY_IF_CHANGED", false);
         if(!onlyIfChanged || hasChangedSinceSave())
         {
            saveFile(fileName);
         }
      }
      else if(action.equals("com.dorvavex.kubarmu.AudioCache.action.LOAD_CACHE"))
      {
         String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME");
         // Uses the same fallback as SAVE_CACHE; loadFile then skips an empty name and a load
         // already running for that name.
         if(fileName == null || fileName.length() == 0)
         {
            if(currentFileName != null && currentFileName.length() > 0)
            {
               fileName = currentFileName;
            }
         }
         loadFile(fileName);
      }
      else if(action.equals("com.dorvavex.kubarmu.AudioCache.action.SET_ITEM"))
      {
      }
      else if(action.equals("com.dorvavex.kubarmu.AudioCache.action.DOWNLOAD"))
      {
         String fromUri = intent.getStringExtra("com.dorvavex.kubarmu.extra.FROM_URI");
         // OVERWRITE becomes downloadIfAlreadyOnDisk, so when it is set a file that is already
         // cached is downloaded again.
         boolean overwrite = intent.getBooleanExtra("com.dorvavex.kubarmu.extra.OVERWRITE", false);
         boolean autoPlay = intent.getBooleanExtra("com.dorvavex.kubarmu.extra.AUTOPLAY", false);
         PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dorvavex.kubarmu.extra.AUTOPLAY_INTENT");
         download(fromUri, overwrite, autoPlay, autoPlayIntent);
      }
      else if(action.equals("com.dorvavex.kubarmu.AudioCache.action.DELETE"))
      {
         String fromUri = intent.getStringExtra("com.dorvavex.kubarmu.extra.FROM_URI");
         deleteFile(fromUri);
      }
      // The system does not restart the service on its own after killing it.
      return START_NOT_STICKY;
   }
   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   }
   @Override
   public boolean onUnbind(Intent intent)
   {
      // Returning true asks for onRebind when clients bind again after all of them have unbound.
      return true;
   }
   // true if the cache has changed after the last completed save
   private boolean hasChangedSinceSave()
   {
      // Example: a change at 1000 and a save started at 1200 that succeeds give lastSaveTime 1200,
      // so this stays false until the next change. A failed or cancelled save leaves lastSaveTime
      // where it was, so this stays true.
      return lastChangeTime > lastSaveTime;
   }
   /**
    * Handles AudioCacheSaver results for the save named in saveFileName and ignores results for
    * any other name. Every accepted result clears saveFileName and then starts any waiting load,
    * so a waiting load starts only after the save ends. Only SAVED moves lastSaveTime.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if("com.dorvavex.kubarmu.AudioCacheSaver.broadcast.SAVED".equals(action))
         {
            String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME");
            if(fileName != null && fileName.equals(saveFileName))
            {
               // Uses the start time, not the current time, so changes made while the save ran
               // still count as unsaved.
               lastSaveTime = saveStartTime;
               Intent broadcast = new Intent();
               broadcast.setAction("com.dorvavex.kubarmu.AudioCache.broadcast.SAVED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra("com.dorvavex.kubarmu.extra.FILENAME", fileName);
               broadcastManager.sendBroadcast(broadcast);
               saveFileName = "";
               if(pendingFileName != null && pendingFileName.length() > 0)
               {
                  loadFile(pendingFileName);
                  pendingFileName = "";
               }
            }
         }
         else if("com.dorvavex.kubarmu.AudioCacheSaver.broadcast.CANCELLED".equals(action))
         {
            String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME");
            if(fileName != null && fileName.equals(saveFileName))
            {
               broadcastCancelled(fileName);
               saveFileName = "";
               if(pendingFileName != null && pendingFileName.length() > 0)
               {
                  loadFile(pendingFileName);
                  pendingFileName = "";
               }
            }
         }
         else if("com.dorvavex.kubarmu.AudioCacheSaver.broadcast.ERROR".equals(action))
         {
            String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME");
            if(fileName != null && fileName.equals(saveFileName))
            {
               // A failed save is reported with the generic error, which carries no file name.
               broadcastError();
               saveFileName = "";
               if(pendingFileName != null && pendingFileName.length() > 0)
               {
                  loadFile(pendingFileName);
                  pendingFileName = "";
               }
            }
         }
      }
   }
   /**
    * Handles AudioCacheLoader results. A plain LOADED is accepted only for the current file. A
    * LOADED flagged MERGE_AND_DELETE for another file folds that file's map into the current one
    * and removes the other file. Cancels and plain not-found results are accepted only for the
    * load named in loaderFileName.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if("com.dorvavex.kubarmu.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
            String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME");
            if(intent.getBooleanExtra("com.dorvavex.kubarmu.extra.MERGE_AND_DELETE", false))
            {
               if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
               {
                  // Merge case: the other file's registered map becomes current and first takes in
                  // the items of the previous current map.
                  AudioCacheMap mergeMap = getCacheMap(fileName);
                  if(mergeMap != null)
                  {
                     mergeMap.deleteListener = deleteListener;
                     mergeMap.statusListener = statusListener;
                     if(mergeMap != currentMap && currentMap != null)
                     {
                        mergeMap.mergeFrom(currentMap);
                     }
                     currentMap = mergeMap;
                     // Registered under the current name, so the next save of the current file
                     // writes the merged map.
                     putCacheMap(currentFileName, currentMap);
                     // the merged cache file is no longer needed
                     File file = getFileStreamPath(fileName);
                     final String path = file.getAbsolutePath();
                     if(file.exists())
                     {
                        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback()
                        {
                           public final void onFinished(boolean filesDeleted)
                           {
                           }
                        };
                        FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(path);
                     }
                     // Marked as not found, so isNotFound reports it from now on, and its map is
                     // dropped from cacheMaps.
                     markNotFound(AudioCacheService.this, fileName);
                     if(fileName != null && fileName.length() > 0 && cacheMaps != null)
                     {
                        cacheMaps.remove(fileName);
                     }
                     // Counts as a change, so saveIfChanged writes the merged result under the
                     // current name.
                     lastChangeTime = System.currentTimeMillis();
                     broadcastLoaded(fileName);
                  }
               }
            }
            else if(fileName != null && fileName.length() > 0 && fileName.equals(currentFileName))
            {
               // If a different map is now registered for this file, it becomes current and takes
               // in the items of the map used while the load ran.
               setCurrentFile(fileName, true);
               if(fileName.equals(pendingFileName))
               {
                  pendingFileName = "";
               }
               // The load counts as a change, so the next saveIfChanged writes the file even if
               // nothing else changed.
               lastChangeTime = System.currentTimeMillis();
               broadcastLoaded(fileName);
               loaderFileName = "";
            }
         }
         else if("com.dorvavex.kubarmu.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
            String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME");
            if(fileName != null && fileName.equals(loaderFileName))
            {
               broadcastCancelled(fileName);
               loaderFileName = "";
            }
         }
         else if("com.dorvavex.kubarmu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
         {
            String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME");
            // During a merge, a missing file is only recorded with markNotFound and no error is
            // sent; an ERROR during a merge is ignored entirely.
            if(intent.getBooleanExtra("com.dorvavex.kubarmu.extra.MERGE_AND_DELETE", false))
            {
               markNotFound(AudioCacheService.this, fileName);
            }
            else
            {
               if(fileName != null && fileName.equals(loaderFileName))
               {
                  broadcastError();
                  loaderFileName = "";
               }
            }
         }
         else if("com.dorvavex.kubarmu.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
            String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME");
            if(!intent.getBooleanExtra("com.dorvavex.kubarmu.extra.MERGE_AND_DELETE", false))
            {
               if(fileName != null && fileName.equals(loaderFileName))
               {
                  broadcastError();
                  loaderFileName = "";
               }
            }
         }
      }
   }
   /**
    * Writes the flag that isNotFound reads. apply stores it asynchronously, so this call does not
    * wait for the disk.
    */
   private static void markNotFound(Context context, String fileName)
   {
      if(fileName != null && fileName.length() > 0)
      {
         SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
         if(sp != null)
         {
            SharedPreferences.Editor spe = sp.edit();
            if(spe != null)
            {
               spe.putBoolean("notfound_" + fileName, true);
               spe.apply();
            }
         }
      }
   }

   /**
    * Tracks download results. Downloads of the current cache file are always handled; others only
    * when currentMap tracks the URI, but a pending one is released either way.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.AUDIO_CACHE_FILENAME");
         // download stamps each request with the currentFileName of that moment, so once
         // setCurrentFile switches files, results of earlier requests count as another file's.
         boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
         if("com.dorvavex.kubarmu.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            String fromUri = intent.getStringExtra("com.dorvavex.kubarmu.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
               // all downloads for the current cache file are handled; for other cache files
               // only downloads for which a CacheItem is tracked
               if(isCurrentFile || currentMap.isTracked(fromUri))
               {
                  String toPath = intent.getStringExtra("com.dorvavex.kubarmu.extra.TO_PATH");
                  // The status moves from QUEUED to DOWNLOADING, and the URI stays in pendingUrls
                  // so repeat requests are refused while it runs.
                  currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                  addPending(fromUri);
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.dorvavex.kubarmu.AudioCache.broadcast.DOWNLOADING");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra("com.dorvavex.kubarmu.extra.FROM_URI", fromUri);
                  broadcast.putExtra("com.dorvavex.kubarmu.extra.TO_PATH", toPath);
                  broadcastManager.sendBroadcast(broadcast);
               }
            }
         }
         if("com.dorvavex.kubarmu.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.dorvavex.kubarmu.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
               // all downloads for the current cache file are handled; for other cache files
               // only downloads for which a CacheItem is tracked
               if(isCurrentFile || currentMap.isTracked(fromUri))
               {
                  String toPath = intent.getStringExtra("com.dorvavex.kubarmu.extra.TO_PATH");
                  // Sets the item's flag and the status DOWNLOADED; deleteFile clears the flag
                  // again.
                  currentMap.setFlag(fromUri, true);
                  currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                  // The autoplay intent goes out with the request and comes back in the result. A
                  // PendingIntent that has been cancelled is ignored.
                  if(intent.getBooleanExtra("com.dorvavex.kubarmu.extra.AUTOPLAY", false))
                  {
                     PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dorvavex.kubarmu.extra.AUTOPLAY_INTENT");
                     if(autoPlayIntent != null)
                     {
                        try
                        {
                           autoPlayIntent.send();
                        }
                        catch(PendingIntent.CanceledException e)
                        {
                        }
                     }
                  }
                  // Evaluated before the URI leaves pendingUrls, because isPending reads that set.
                  // Removing it here also means a later AudioCacheUpdater SAVED for the same URI
                  // finds it no longer pending and does not lower the count twice.
                  boolean countDownload = isCurrentFile || isPending(fromUri);
                  if(pendingUrls != null)
                  {
                     pendingUrls.remove(fromUri);
                     if(pendingUrls.isEmpty())
                     {
                        pendingUrls = null;
                     }
                  }
                  broadcastDownloaded(fromUri, toPath);
                  if(countDownload)
                  {
                     --activeDownloads;
                     // When the last counted download ends, the map is saved if it changed and the
                     // foreground notification is removed. The clamp stops surplus results from
                     // driving the count below zero.
                     if(activeDownloads <= 0)
                     {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                     }
                  }
               }
               // A download for another cache file is also handed to AudioCacheUpdater, whether or
               // not the current map tracks it, so that file records it. An untracked one stays
               // pending until the updater reports back.
               if(!isCurrentFile)
               {
                  String toPath = intent.getStringExtra("com.dorvavex.kubarmu.extra.TO_PATH");
                  // let AudioCacheUpdater store the download in the cache file it belongs to
                  if(fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0
                    && toPath != null && toPath.length() > 0)
                  {
                     Intent updater = new Intent("com.dorvavex.kubarmu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                     if(intent != null)
                     {
                        // All of the downloader's extras are copied first, autoplay ones included,
                        // and then the file name, KEY and PATH are set.
                        updater.putExtras(intent.getExtras());
                     }
                     updater.putExtra("com.dorvavex.kubarmu.extra.AUDIO_CACHE_FILENAME", fileName);
                     updater.putExtra("com.dorvavex.kubarmu.extra.KEY", fromUri);
                     updater.putExtra("com.dorvavex.kubarmu.extra.PATH", toPath);
                     ContextCompat.startForegroundService(AudioCacheService.this, updater);
                  }
               }
            }
         }
         else if("com.dorvavex.kubarmu.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fromUri = intent.getStringExtra("com.dorvavex.kubarmu.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
               // all downloads for the current cache file are handled; for other cache files
               // only downloads for which a CacheItem is tracked
               if(isCurrentFile || currentMap.isTracked(fromUri))
               {
                  // Both byte counts default to 0 when missing and are cast to int for the
                  // notification's progress bar.
                  long progress = intent.getLongExtra("com.dorvavex.kubarmu.extra.PROGRESS_BYTES", 0);
                  long total = intent.getLongExtra("com.dorvavex.kubarmu.extra.TOTAL_BYTES", 0);
                  String toPath = intent.getStringExtra("com.dorvavex.kubarmu.extra.TO_PATH");
                  String message = "";
                  if(toPath != null)
                  {
                     // show only the file name of the path
                     message = toPath;
                     // Shows only the last path segment: /a/b/song.mp3 becomes song.mp3. A path
                     // with only backslashes, such as a\song.mp3, also gives song.mp3, and a path
                     // with neither separator is shown whole.
                     int index = toPath.lastIndexOf('/');
                     if(index < 0)
                     {
                        index = toPath.lastIndexOf('\\');
                     }
                     if(index >= 0)
                     {
                        message = toPath.substring(index + 1);
                     }
                  }
                  Notification notification = getNotificationBuilder()
                    .setContentText(message)
                    .setProgress((int)total, (int)progress, false)
                    .build();
                  // Uses the same notification id that startForeground posted, so the foreground
                  // notification itself shows the progress.
                  notificationManager.notify(R.id.audio_download_notification, notification);
               }
            }
         }
         else if("com.dorvavex.kubarmu.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.dorvavex.kubarmu.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
               // all downloads for the current cache file are handled; for other cache files
               // only downloads for which a CacheItem is tracked
               if(isCurrentFile || currentMap.isTracked(fromUri))
               {
                  // CANCELLED is set only when the current map handles the URI.
                  currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
               }
               // No AudioCacheUpdater result follows a cancel or an error, so a download of another
               // cache file is released here even when currentMap does not track it.
               boolean countDownload = isCurrentFile || isPending(fromUri);
               if(countDownload)
               {
                  if(pendingUrls != null)
                  {
                     pendingUrls.remove(fromUri);
                     if(pendingUrls.isEmpty())
                     {
                        pendingUrls = null;
                     }
                  }
                  --activeDownloads;
                  if(activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
         }
         else if("com.dorvavex.kubarmu.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.dorvavex.kubarmu.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0)
            {
               // all downloads for the current cache file are handled; for other cache files
               // only downloads for which a CacheItem is tracked
               if(isCurrentFile || currentMap.isTracked(fromUri))
               {
                  // Reported with the downloader's message when it sent one, otherwise with the
                  // generic error.
                  currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                  String errorMessage = intent.getStringExtra("com.dorvavex.kubarmu.extra.ERROR_MESSAGE");
                  if(errorMessage != null && errorMessage.length() > 0)
                  {
                     broadcastFileError(fromUri, errorMessage);
                  }
                  else
                  {
                     broadcastError();
                  }
               }
               boolean countDownload = isCurrentFile || isPending(fromUri);
               if(countDownload)
               {
                  if(pendingUrls != null)
                  {
                     pendingUrls.remove(fromUri);
                     if(pendingUrls.isEmpty())
                     {
                        pendingUrls = null;
                     }
                  }
                  --activeDownloads;
                  if(activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
         }
      }
   }
   /**
    * Handles AudioCacheUpdater results for downloads that belonged to another cache file. A key
    * still in pendingUrls is released and lowers activeDownloads; a key the download receiver
    * already released is not counted again. SAVED also sends DOWNLOADED to listeners in both cases
    * and fires the autoplay intent when asked.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if("com.dorvavex.kubarmu.AudioCacheUpdater.broadcast.SAVED".equals(action))
         {
            String key = intent.getStringExtra("com.dorvavex.kubarmu.extra.KEY");
            if(key != null && key.length() > 0)
            {
               String path = intent.getStringExtra("com.dorvavex.kubarmu.extra.PATH");
               if(intent.getBooleanExtra("com.dorvavex.kubarmu.extra.AUTOPLAY", false))
               {
                  PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dorvavex.kubarmu.extra.AUTOPLAY_INTENT");
                  if(autoPlayIntent != null)
                  {
                     try
                     {
                        autoPlayIntent.send();
                     }
                     catch(PendingIntent.CanceledException e)
                     {
                     }
                  }
               }
               // False when the download receiver already released this key on DOWNLOADED because
               // the current map tracked it.
               boolean countDownload = isPending(key);
               if(countDownload)
               {
                  if(pendingUrls != null)
                  {
                     pendingUrls.remove(key);
                     if(pendingUrls.isEmpty())
                     {
                        pendingUrls = null;
                     }
                  }
                  broadcastDownloaded(key, path);
                  --activeDownloads;
                  if(activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
               else
               {
                  broadcastDownloaded(key, path);
               }

            }
         }
         else if("com.dorvavex.kubarmu.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
         {
            String key = intent.getStringExtra("com.dorvavex.kubarmu.extra.KEY");
            if(key != null && key.length() > 0)
            {
               // A cancelled or failed store releases a pending key the same way SAVED does, but
               // sends no broadcast.
               boolean countDownload = isPending(key);
               if(countDownload)
               {
                  if(pendingUrls != null)
                  {
                     pendingUrls.remove(key);
                     if(pendingUrls.isEmpty())
                     {
                        pendingUrls = null;
                     }
                  }
                  --activeDownloads;
                  if(activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
         }
         else if("com.dorvavex.kubarmu.AudioCacheUpdater.broadcast.ERROR".equals(action))
         {
            String key = intent.getStringExtra("com.dorvavex.kubarmu.extra.KEY");
            if(key != null && key.length() > 0)
            {
               boolean countDownload = isPending(key);
               if(countDownload)
               {
                  if(pendingUrls != null)
                  {
                     pendingUrls.remove(key);
                     if(pendingUrls.isEmpty())
                     {
                        pendingUrls = null;
                     }
                  }
                  --activeDownloads;
                  if(activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
         }
      }
   }
}
