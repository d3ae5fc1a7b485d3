/*
 * Callback that takes a TrackInfo holding a track's artist, album and year.
 */
package com.dorvavex.kubarmu;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
