/*
 * Probes a bundled track in the background: it opens the asset descriptor's stream and reads one
 * byte, returning the empty metadata when a byte is there and null when the file is empty or
 * cannot be read.
 */
package com.dorvavex.kubarmu;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that a bundled track can be read. A file has no stream status, so success gives the
 * empty metadata.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected IcecastMetadata doInBackground(AssetFileDescriptor... descriptors) {
        try {
            InputStream in = descriptors[0].createInputStream();
            try {
                // read() gives -1 at the end of the stream, so a zero-length asset also counts as
                // unreadable; the finally closes the stream on both outcomes.
                return in.read() >= 0 ? IcecastMetadata.empty() : null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
