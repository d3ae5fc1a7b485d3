/*
 * Turns a live stream's status page into IcecastMetadata off the UI thread: doInBackground fetches
 * the page and hands its text to parse, and TrackInfoTask reports a null result as a failure.
 * parse is static and keeps no state, so it works on any page text without a task.
 */
package com.dorvavex.kubarmu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page, the stream's address followed by "/7.html". A page
 * that can't be read or parsed is a failure.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {
    interface Listener {
        void onError(String message, int errorCode);

        void onMetadata(IcecastMetadata metadata);
    }

    RemoteInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected IcecastMetadata doInBackground(String... uris) {
        try {
            // The stream's address is normalised before "/7.html" is appended; a malformed address
            // throws MalformedURLException, which is an IOException and so ends as null.
            HttpURLConnection connection = (HttpURLConnection) new URL(AudioItem.normalizeUri(uris[0]) + "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Cancelling stops the read early; AsyncTask then skips onPostExecute, so whatever
                // parsing the partial page gives is never reported.
                for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer)) {
                    page.write(buffer, 0, n);
                }
                in.close();
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The page's body holds seven comma-separated values: current listeners, status, peak
     * listeners, the server's listener limit, unique listeners, bitrate and the stream title,
     * which may hold commas itself. Null when a value is missing or a number is not one.
     */
    static IcecastMetadata parse(String page) {
        // Strips everything through the last <body> and from the first </body> on, ignoring case
        // and across lines; a page without those tags is used whole. The limit of 7 keeps commas
        // in the title: "<body>3,1,9,100,4,128,Song, Live</body>" gives the title "Song, Live".
        String[] values = page.replaceAll("(?is).*<body>|</body>.*", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        IcecastMetadata metadata = new IcecastMetadata();
        metadata.currentListeners = numbers[0];
        metadata.status = numbers[1];
        metadata.peakListeners = numbers[2];
        metadata.listenerLimit = numbers[3];
        metadata.maxListeners = numbers[3];
        metadata.bitrate = numbers[5];
        metadata.streamTitle = values[6].trim();
        return metadata;
    }
}
