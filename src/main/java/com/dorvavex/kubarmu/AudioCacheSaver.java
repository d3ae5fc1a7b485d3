/*
 * Writes one registered cache map on a background worker thread: the FILENAME extra names both the
 * map registered with AudioCacheService and the private file it is written to. The service goes
 * into the foreground in onCreate, before any request is handled, and the outcome goes out as a
 * local broadcast in the default category.
 */
package com.dorvavex.kubarmu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file, then reports SAVED or ERROR
 * with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes into the foreground at once.
     */
    static void startForeground(android.app.Service service) {
        // The notification id and the "audio_cache" channel are shared with AudioCacheUpdater,
        // which calls this too; where the platform has notification channels, that channel must
        // already exist.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Starts as ERROR: a file name with no registered map and a failed write both report
        // ERROR, and only a finished save switches the result to SAVED.
        Intent result = new Intent("com.dorvavex.kubarmu.AudioCacheSaver.broadcast.ERROR");
        if (map != null) {
            try {
                map.save(this, fileName);
                result.setAction("com.dorvavex.kubarmu.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dorvavex.kubarmu.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
