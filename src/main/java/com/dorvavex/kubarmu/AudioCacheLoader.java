/*
 * Runs on the IntentService worker thread, one request at a time: it reads the cache file named in
 * the FILENAME extra, registers the resulting map with AudioCacheService under that name, and
 * answers with a local broadcast that carries the same file name.
 */
package com.dorvavex.kubarmu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map that it registers under the file's name, then reports LOADED,
 * FILE_NOT_FOUND or ERROR with the file name and the request's merge flag.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dorvavex.kubarmu.extra.FILENAME");
        // The result starts as ERROR and is renamed only on success or on a missing file, so any
        // other IOException, a malformed file included, leaves ERROR in place.
        Intent result = new Intent("com.dorvavex.kubarmu.AudioCacheLoader.broadcast.ERROR");
        try {
            // A map is registered only when the whole file parsed; on any exception nothing is put
            // under that name.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result.setAction("com.dorvavex.kubarmu.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            result.setAction("com.dorvavex.kubarmu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dorvavex.kubarmu.extra.FILENAME", fileName);
        // The merge flag is only echoed back for the receiver to act on, and is false when the
        // request lacked it.
        result.putExtra("com.dorvavex.kubarmu.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.dorvavex.kubarmu.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
