/*
 * Base of the info lookups: a subclass fills doInBackground, and onPostExecute, on the UI thread,
 * turns its result into exactly one listener call.
 */
package com.dorvavex.kubarmu;

import android.os.AsyncTask;

/**
 * Looks up a track's info off the UI thread. A null result reports a failure; a cancelled task
 * reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, IcecastMetadata> {
    interface Listener {
        void onInfoFailed();

        void onInfoReady(IcecastMetadata icecastMetadata);
    }

    /**
     * Never checked for null, so every task needs a listener.
     */
    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(IcecastMetadata icecastMetadata) {
        if (icecastMetadata != null) {
            this.listener.onInfoReady(icecastMetadata);
        } else {
            this.listener.onInfoFailed();
        }
    }
}
