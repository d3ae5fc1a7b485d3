/*
 * Keeps one track's cache state in volatile fields, so one thread can update status or progress
 * while another reads them without locking.
 */
package com.dorvavex.kubarmu;

/**
 * What the cache knows of one track: whether its file is downloaded, what is happening to it, the
 * file's name in the cache folder and the saved play position.
 */
final class CacheItem {
    enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * Every call to empty() returns this same object, so a change to its fields is seen by every
     * holder.
     */
    private static final CacheItem EMPTY = new CacheItem();

    volatile boolean cached;
    volatile Status status = Status.NONE;
    volatile String fileName = "";
    volatile int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
