/*
 * onStartCommand runs on the main thread and keeps a map from address to Download. A CANCEL intent
 * cancels the mapped task; any other intent with an unmapped address starts a new one on the
 * thread pool, and a repeat for a running address is ignored. Each Download broadcasts
 * DOWNLOADING, streams the response into TO_PATH plus ".part" on a worker thread with throttled
 * PROGRESS broadcasts, and then, on the main thread, either renames the part file onto the target
 * or deletes it. Every ending removes the task from the map, and the service stops itself once the
 * map is empty.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A service that downloads FROM_URI to TO_PATH through a temporary file, one task per address. It
 * refuses a response whose type is in UNACCEPTABLE_MIME_TYPES or fails ACCEPT_HEADER, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the
 * request's extras. Its CANCEL action stops the download of FROM_URI. A file already at TO_PATH
 * is kept unless OVERWRITE asks for a fresh copy.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.rennonor.sholawatnissa.sabyanoffline.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

    // Downloads by address; touched on the main thread only.
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * The newest start id. stopSelf with it ends the service only if no later start is pending, so
     * a request that arrives just as the last download finishes is not lost.
     */
    private int lastStartId;

    /** The temporary file a download to toPath is written to. */
    static String tempPath(String toPath) {
        // For example, /x/a.mp3 is downloaded into /x/a.mp3.part.
        return toPath + ".part";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A request without FROM_URI has a null addr and starts nothing; if nothing else is
        // running, the service stops at once below.
        String addr = intent.getStringExtra(EXTRA_FROM_URI);
        Download running = downloads.get(addr);
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            if (running != null)
                running.cancel(true);
        }
        else if (running == null && addr != null) {
            Download download = new Download(intent);
            downloads.put(addr, download);
            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // This is also reached after a CANCEL for an idle address; a download that has just
        // started keeps the map non-empty.
        if (downloads.isEmpty())
            stopSelf(startId);
        // Not sticky, so after the process is killed the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each cancelled task then ends through onCancelled, which deletes its part file and
        // broadcasts CANCELLED.
        for (Download download : downloads.values())
            download.cancel(true);
        super.onDestroy();
    }

    // A type passes when it is not listed as unacceptable and matches one of the accepted ranges
    // ("audio/*", "*/*" or the type itself). A response without a type is let through.
    private static boolean isAcceptable(String type, String accept, List<String> unacceptable) {
        if (type == null)
            return true;
        // Parameters and case are dropped, so "Audio/MPEG; charset=x" is compared as audio/mpeg.
        type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (unacceptable != null && unacceptable.contains(type))
            return false;
        // Without an Accept header, every type that is not listed as unacceptable passes.
        if (accept == null)
            return true;
        for (String range : accept.split(",")) {
            range = range.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (range.equals("*/*") || range.equals(type)
                    || (range.endsWith("/*") && type.startsWith(range.substring(0, range.length() - 1))))
                return true;
        }
        return false;
    }

    /** One download. Its result is an error message, or null once the temporary file is whole. */
    private class Download extends AsyncTask<Void, Long, String> {

        private final Intent request;
        private final File target;
        private final File temp;
        private final boolean keep;

        Download(Intent request) {
            this.request = request;
            target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
            temp = new File(tempPath(target.getPath()));
            // keep is fixed when the request arrives. An existing target without OVERWRITE skips
            // the network entirely and is reported DOWNLOADED as it stands.
            keep = target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false);
        }

        /**
         * Every reply carries all of the request's extras, so a listener can match it to its
         * request by FROM_URI or TO_PATH.
         */
        private Intent reply(String event) {
            return new Intent(PREFIX + "FileDownloader.broadcast." + event)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtras(request);
        }

        private void send(Intent reply) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(reply);
        }

        @Override
        protected void onPreExecute() {
            // AsyncTask calls onPreExecute on the main thread inside executeOnExecutor, so
            // DOWNLOADING goes out before onStartCommand returns.
            send(reply("DOWNLOADING"));
        }

        @Override
        protected String doInBackground(Void... params) {
            if (keep)
                return null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
                String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                // Any status outside 200–299, for example 404, ends with "HTTP 404" plus the
                // server's reason phrase, and no file is written.
                if (code / 100 != 2)
                    return "HTTP " + code + " " + connection.getResponseMessage();
                String type = connection.getContentType();
                if (!isAcceptable(type, accept,
                        request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES")))
                    return "Unacceptable content type " + type;
                // getContentLength gives -1 when the server sends no length, and PROGRESS then
                // reports -1 as the total.
                long total = connection.getContentLength();
                // Missing folders on the way to the part file are made first; if they cannot be
                // made, opening the stream throws and the download ends as ERROR.
                temp.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long lastReport = 0;
                    int n;
                    // isCancelled is checked before each read, so a cancel stops the copy within
                    // one buffer. A cancelled task then goes to onCancelled rather than
                    // onPostExecute, so its partial file is never moved into place.
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // At most a few progress reports a second.
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk always reports. After that,
                        // reads within 250 ms of the last report wait for the next one, so the
                        // last PROGRESS may fall short of the total; DOWNLOADED marks the end.
                        if (now - lastReport >= 250) {
                            publishProgress(bytes, total);
                            lastReport = now;
                        }
                    }
                }
                return null;
            } catch (IOException e) {
                // A timeout (15 s to connect, 30 s between reads) or a broken connection is
                // reported as the exception's text.
                return e.toString();
            } finally {
                // This runs on every path, including the early returns for a bad status or content
                // type.
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // values[0] is the number of bytes written so far, and values[1] is the content length
            // or -1.
            send(reply("PROGRESS")
                    .putExtra(PREFIX + "extra.PROGRESS_BYTES", values[0])
                    .putExtra(PREFIX + "extra.TOTAL_BYTES", values[1]));
        }

        // The file is moved here, on the main thread, so a cancel that comes first always wins.
        @Override
        protected void onPostExecute(String error) {
            // Only a fresh download is renamed. If renameTo returns false, a success becomes an
            // ERROR and the part file is deleted.
            if (error == null && !keep && !temp.renameTo(target))
                error = "Unable to move " + temp + " to " + target;
            if (error == null)
                send(reply("DOWNLOADED"));
            else {
                temp.delete();
                send(reply("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", error));
            }
            finish();
        }

        @Override
        protected void onCancelled(String result) {
            // The part file may be only partly written, so it is always removed; when keep was set
            // there is none, and delete just returns false.
            temp.delete();
            send(reply("CANCELLED"));
            finish();
        }

        private void finish() {
            // Removing the entry by FROM_URI frees that address for a new request.
            downloads.remove(request.getStringExtra(EXTRA_FROM_URI));
            if (downloads.isEmpty())
                stopSelf(lastStartId);
        }
    }
}
