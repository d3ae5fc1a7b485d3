/*
 * Handles only the SET_DOWNLOADED action, and drops any other without a broadcast. It takes the
 * cache file name, the track key and the downloaded path from the extras, marks that key
 * downloaded under the path's file name, and writes the file back. Like AudioCacheSaver it goes
 * into the foreground from onCreate.
 */
package com.dorvavex.kubarmu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was asked for, which need not be the current
 * one, and saves that file. It reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dorvavex.kubarmu.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorvavex.kubarmu.extra.KEY");
        Intent result = new Intent("com.dorvavex.kubarmu.AudioCacheUpdater.broadcast.ERROR");
        // All the request's extras are copied into the result so a receiver can match it to the
        // key and path it sent.
        result.putExtras(intent);
        try {
            // A map in use is updated in place; otherwise the file's own items are read first.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A cache file that does not exist yet starts empty, so the first download
                    // recorded creates it.
                    map = new AudioCacheMap(null);
                }
            }
            // Each setter notifies the map's status listener if there is one; status is set last
            // so only the final notification carries DOWNLOADED.
            map.setFilePath(key, intent.getStringExtra("com.dorvavex.kubarmu.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A malformed file met above or a failed write leaves ERROR. A map loaded here is
            // never registered, so it is dropped once saved.
            map.save(this, fileName);
            result.setAction("com.dorvavex.kubarmu.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
