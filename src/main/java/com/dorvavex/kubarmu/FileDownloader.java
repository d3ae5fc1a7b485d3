/*
 * onStartCommand sees every intent as it arrives, on the main thread, while onHandleIntent takes
 * them one at a time on a worker thread. Cancels are written to cancelTimes by the first and read
 * by the second, which is why the map is concurrent. Every result is a local broadcast that
 * carries all of the request's extras, so a receiver can match it to the request it made.
 */
package com.dorvavex.kubarmu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP, one request at a time, and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The file is written next to its
 * path and moved there once complete. CANCEL is acted on in onStartCommand, so it reaches a
 * download that is running or still queued.
 */
public class FileDownloader extends IntentService {
    /**
     * Every action, broadcast and extra name starts with this prefix.
     */
    private static final String PREFIX = "com.dorvavex.kubarmu.";

    /**
     * When each URI was last cancelled; a request made before that time is dropped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here because onHandleIntent handles one intent at a time: a cancel queued
        // behind a running download would only be seen there after that download ended.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without a timestamp takes the current time, so it drops every request
                // for that URI made up to now.
                this.cancelTimes.put(fromUri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = this.cancelTimes.get(fromUri);
        // A request stamped at or before the cancel counts as cancelled: a cancel at 1000 drops
        // requests stamped 900 or 1000 but lets one stamped 1100 run.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel still reaches this queue after onStartCommand has recorded it, so nothing is
        // left to do.
        if (intent == null || (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // A request with no timestamp counts as made at 0, so any recorded cancel for its URI
        // drops it.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
        File file = new File(toPath);
        if (isCancelled(fromUri, timestamp)) {
            send(intent, "CANCELLED");
            return;
        }
        // An existing file counts as done unless OVERWRITE is set, and then no connection is made.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            send(intent, "DOWNLOADED");
            return;
        }
        send(intent, "DOWNLOADING");
        // Writing to a .part file keeps a partial download from being taken for the finished file
        // at toPath.
        File partFile = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Any status other than 200 OK ends in the catch below as an ERROR broadcast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                String contentType = connection.getContentType();
                List<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, lower-cased: "Text/HTML;
                // charset=utf-8" is checked as "text/html", so the list has to hold lower-case
                // types.
                if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable type " + contentType);
                }
                // getContentLength gives -1 when the server sends no length, and that -1 is passed
                // on as the total.
                long total = connection.getContentLength();
                long done = 0;
                // Starting at 0 makes the first chunk report at once, since the clock is far past
                // 250 ms.
                long lastReport = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        // Checked before each write, so a cancel stops the download within one
                        // 8192-byte buffer and the partial file is removed.
                        if (isCancelled(fromUri, timestamp)) {
                            out.close();
                            partFile.delete();
                            send(intent, "CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress goes out at most four times a second.
                        if (System.currentTimeMillis() - lastReport >= 250) {
                            lastReport = System.currentTimeMillis();
                            sendProgress(intent, done, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A last report with done as the total marks completion even when the length was
                // unknown or the last chunk fell inside the 250 ms gap.
                sendProgress(intent, done, done);
                // The part file is moved only after the whole body was read; a failed move goes to
                // the catch, which deletes it and reports ERROR.
                if (!partFile.renameTo(file)) {
                    throw new IOException("Unable to move the download to " + toPath);
                }
                send(intent, "DOWNLOADED");
            } finally {
                // Runs on every path out of the request, including cancellation and errors.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, from connecting, reading, the checks above or the move, deletes the
            // partial file and reports ERROR instead of DOWNLOADED.
            partFile.delete();
            Intent result = new Intent(PREFIX + "FileDownloader.broadcast.ERROR");
            result.putExtras(intent);
            // The message is the localized unable_to_download text for the URI followed by the
            // exception message in parentheses.
            result.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_download, fromUri) + " (" + e.getMessage() + ")");
            broadcast(result);
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent result = new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS");
        result.putExtras(request);
        result.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        result.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        broadcast(result);
    }

    private void send(Intent request, String result) {
        // The action is the broadcast prefix plus the given name, such as DOWNLOADED.
        broadcast(new Intent(PREFIX + "FileDownloader.broadcast." + result).putExtras(request));
    }

    private void broadcast(Intent intent) {
        // A filter matches an intent only if it lists all of the intent's categories, so receivers
        // must include the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
