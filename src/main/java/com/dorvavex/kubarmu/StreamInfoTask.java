/*
 * Checks reachability off the UI thread: a local path must be readable and a web address must
 * answer 200, success yielding IcecastMetadata.empty() and failure null.
 */
package com.dorvavex.kubarmu;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a track on the device or at a remote address can be reached. A file has no stream
 * status, so success gives the empty metadata.
 */
final class StreamInfoTask extends TrackInfoTask<String> {
    StreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected IcecastMetadata doInBackground(String... uris) {
        String uri = uris[0];
        // Compared without case, so "HTTP" and "https" addresses both take the network path.
        if (!uri.regionMatches(true, 0, "http", 0, 4)) {
            File file = new File(uri.startsWith("file://") ? uri.substring(7) : uri);
            return file.canRead() ? IcecastMetadata.empty() : null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Asking for the code performs the request; the body is never read, and any code
                // but 200 counts as unreachable.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? IcecastMetadata.empty() : null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
