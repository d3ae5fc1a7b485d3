/*
 * Handles one intent at a time on the IntentService's worker thread: open picks the track's
 * source, copy writes it out, and the result is broadcast with the type attached. From Android Q
 * the MediaStore entry is inserted first and the file written through it; before Q the file is
 * written first and then registered by its path.
 */
package com.dorvavex.kubarmu;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the public folder
 * of that type, registers the copy with MediaStore and sets it with RingtoneManager. It reports
 * RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for every extra and broadcast action, so senders and receivers must build the same
     * strings.
     */
    private static final String PREFIX = "com.dorvavex.kubarmu.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the ERROR broadcast; only the last step of the try changes its action, so an
        // IOException anywhere before it reports ERROR.
        Intent result = new Intent(PREFIX + "ERROR");
        try {
            // Any type other than alarm or notification, ringtone included, goes to the ringtones
            // folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The copy keeps the track's own file name, for example "tone.mp3" from
            // "sounds/tone.mp3", so the same track lands on the same path each time.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            InputStream in = open(item, folder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // At most one of these three flags is true; a type that is none of the three constants
            // leaves all of them false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore makes the file in the type's public folder, and the track is copied into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(table, values);
                copy(in, getContentResolver().openOutputStream(sound));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Makes the public folder if it is missing; the result is not checked, so a
                // failure shows up as an IOException from FileOutputStream.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                // A copy registered before is replaced, so that its flags follow this type.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
                sound = getContentResolver().insert(table, values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A broadcast carrying a category matches only filters that name it, so receivers must
        // list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track is read from the playlist's assets folder, from its downloaded file or from the
     * network.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Looked up for every item, though an asset never uses it; the order is asset, then
        // downloaded file, then network.
        File cachedFile = AudioCacheMap.getCachedFile(item.uri);
        if (item.isAsset()) {
            // A null or empty folder means the asset sits at the root; folder "pl" and uri "a.mp3"
            // open "pl/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        return cachedFile != null ? new FileInputStream(cachedFile) : new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when a read or write fails, so the caller hands over
            // ownership of both.
            out.close();
            in.close();
        }
    }
}
