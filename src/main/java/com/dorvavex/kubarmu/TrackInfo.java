/*
 * Plain holder for a track's artist, album and year, all strings.
 */
package com.dorvavex.kubarmu;

final class TrackInfo {
    String artist;
    String album;
    String year;
}
