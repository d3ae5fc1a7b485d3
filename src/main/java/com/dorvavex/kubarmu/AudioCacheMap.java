/*
 * Holds per-track cache records keyed by source URI and stores them in a binary file: an int
 * count, then per item the URI, file name, cached flag, status name and progress. Setters create a
 * record on first use and then notify the status listener, while getters fall back to
 * CacheItem.empty() for unknown URIs. File names resolve against one fixed folder under external
 * storage, and mergeFrom reconciles two maps of the same tracks, deleting the redundant download.
 */
package com.dorvavex.kubarmu;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by track URI. The downloaded files lie in one folder on
 * external storage.
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /**
     * One shared instance with no delete listener; anything set on it is seen by every user of
     * EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile so one set on one thread is seen by callbacks made on another.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheManager.StatusListener statusListener;
    /**
     * ConcurrentHashMap lets setters run on one thread while save copies the items on another; it
     * rejects null keys, so the getters check for null themselves while a setter given a null URI
     * throws.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The downloaded file of a track in the shared cache file, the one the screens use, or null
     * when there is none on storage.
     */
    static File getCachedFile(String fromUri) {
        // audio_cache.dat must have been loaded and registered first; until then every track reads
        // as not cached.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.isCached(fromUri)) {
            File file = new File(map.getFilePath(fromUri));
            // A record marked cached whose file has since gone from storage still gives null, so
            // AudioService falls back to the network.
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Reads a cache file of the app's files; a missing one throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // The count read first bounds the loop, and a zero or negative count gives an empty
            // map. A truncated file ends in EOFException, itself an IOException, while an unknown
            // status name makes valueOf throw IllegalArgumentException, which is rewrapped so
            // callers see a single exception type.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String fromUri = in.readUTF();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(fromUri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + fileName, e);
        } finally {
            in.close();
        }
        return map;
    }

    void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            // Writing from a copy keeps the written count equal to the number of entries that
            // follow, even if another thread adds items meanwhile.
            Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(this.items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    String getDirectory() {
        // Built on every call from the external storage root, not from the context, so any map of
        // this class uses the same folder.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorvavex.kubarmu/cache/audio").getPath();
    }

    /**
     * Where a download of the URI is written: a name made from the URI's hash and its last path
     * segment, in the cache folder.
     */
    String getTempPath(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + (segment != null ? "_" + segment : "")).getPath();
    }

    /**
     * A tracked URI's file path; a bare file name is taken as that name in the cache folder.
     */
    String getFilePath(String key) {
        // For an untracked key, a bare name such as "a.mp3" resolves into the cache folder, while
        // anything with a slash, such as a URI or a path, gives "" and so does null.
        CacheItem item = key != null ? this.items.get(key) : null;
        if (item != null) {
            return new File(getDirectory(), item.fileName).getPath();
        }
        return key != null && key.indexOf('/') < 0 ? new File(getDirectory(), key).getPath() : "";
    }

    void setFilePath(String fromUri, String path) {
        // Only the file name is kept, so "/x/y/z.mp3" is stored as "z.mp3" and is later looked for
        // in the cache folder, not in /x/y.
        obtain(fromUri).fileName = new File(path).getName();
        changed(fromUri);
    }

    boolean isTracked(String fromUri) {
        return fromUri != null && this.items.containsKey(fromUri);
    }

    boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? this.items.get(fromUri) : null;
        // Unknown URIs get CacheItem.empty() rather than a new record, so reading never adds
        // entries to the map.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        obtain(fromUri).status = status;
        changed(fromUri);
    }

    void setFlag(String fromUri, boolean cached) {
        obtain(fromUri).cached = cached;
        changed(fromUri);
    }

    /**
     * The saved play position of the track, in milliseconds.
     */
    void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
        changed(fromUri);
    }

    /**
     * Takes the other map's items. A downloaded item is kept over one that is not; otherwise the
     * other map's item wins. Where both hold a different downloaded file for a track, the other
     * map's file is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String fromUri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = this.items.get(fromUri);
            if (ours == null || !ours.cached) {
                // The other map's CacheItem object itself is stored, not a copy, so a later change
                // made through either map shows in both. Example: ours absent or not downloaded,
                // theirs anything, and theirs replaces ours.
                this.items.put(fromUri, theirs);
            } else if (theirs.cached && !theirs.fileName.equals(ours.fileName)) {
                File file = new File(getDirectory(), theirs.fileName);
                // A file already gone counts as deleted, so success is false only when delete
                // fails and the file still exists.
                boolean deleted = file.delete() || !file.exists();
                // The deletion happens with or without a listener; a listener learns the full path
                // and the outcome.
                if (this.deleteListener != null) {
                    this.deleteListener.onFileDeleted(fromUri, file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Creates and stores a record on first use, which is why every setter works on untracked URIs.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The listener is read once into a local so a concurrent clear cannot null it between the
     * check and the call. The status sent is the record's current one, even when the flag, path or
     * progress was what changed.
     */
    private void changed(String fromUri) {
        AudioCacheManager.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, this.items.get(fromUri).status);
        }
    }
}
