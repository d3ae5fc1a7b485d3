/*
 * Holds the listener counts, bitrate and title a stream server reports; numbers start at 0 and the
 * title empty.
 */
package com.dorvavex.kubarmu;

/**
 * A live stream's status as its server reports it. empty() is one shared instance that stands for
 * "no status".
 */
final class IcecastMetadata {
    /**
     * Every call to empty() returns this object, so a write to its fields shows in every holder.
     */
    private static final IcecastMetadata EMPTY = new IcecastMetadata();

    int status;
    int currentListeners;
    int listenerLimit;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    static IcecastMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
