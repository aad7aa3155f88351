/*
 * An IntentService that downloads one URL to a file for each request, handling queued requests one
 * at a time on its worker thread. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile resolves the target file, holds a Wi-Fi lock and runs DownloadHelper.download with
 * a ProgressListener, which passes progress intents to the broadcast manager's a method.
 * onStartCommand runs on the main thread and handles cancel requests against the volatile fromUri,
 * timestamp and cancelled fields, which the worker thread sets. onCreate must run first, because
 * every broadcast helper uses broadcastManager.
 */
package com.mivorio.dev375438.app350786;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, so both fields are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for every download; onDestroy and a matching cancel set its cancelled flag so a
     * running download sees the request.
     */
    ProgressListener downloadListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file after a download, or without downloading when the file exists and
     * overwrite is false. Returns null for null inputs or after an IOException, which is reported
     * through broadcastError. Throws IllegalArgumentException when no file name can be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File toFile = null;
        if (fromUri == null || toPath == null) {
            return null;
        }

        toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // When the target is a directory, a file name is guessed from the source URL and the
            // file is placed inside that directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                toFile = new File(toFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // onHandleIntent reports an existing file returned here as downloaded, the same as a fresh
        // one.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // often acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    e.printStackTrace();
                }
            }
            toPath = toFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                // The request extras are copied first, so the FROM_URI and TO_PATH values put
                // afterwards replace any same-keyed values from the request.
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.a(intent);

            // The listener gets a copy of the request, so every progress intent carries the
            // request's extras.
            downloadListener = new ProgressListener(fromUri, new Intent(sourceIntent));
            DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, downloadListener);
            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        } finally {
            // Runs on success, on IOException and on unchecked exceptions, so the lock is released
            // on every path out of the try.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }


    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.a(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            errorIntent.putExtras(sourceIntent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.a(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before onStartCommand and onHandleIntent, which both lead
        // to broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set: the service flag for onHandleIntent and the listener flag for
        // onProgress in the running download.
        this.cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    final class ProgressListener implements DownloadHelper.DownloadListener {
        /**
         * Stays 0 until setTotalBytes is called, so earlier progress intents report a total of 0.
         */
        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long totalProgress) {
            // No progress intent is sent once cancelled; the flag is returned to the caller.
            if (!cancelled) {
                broadcastProgress(this.fromUri, totalProgress, this.totalBytes, sourceIntent);
            }
            return cancelled;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getChunkSize() {
            // With 104857600 total bytes, 5% is 5242880, which exceeds 2097152 and is used. With
            // 10485760 total bytes, 5% is 524288, so 2097152 is used, and the same holds while the
            // total is 0.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            progressIntent.putExtras(sourceIntent.getExtras());
        }
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.a(progressIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A zero on either side passes. Otherwise the cancel must not be older than the
                // running request: a cancel stamped 100 against a download stamped 150 fails, so a
                // stale cancel for the same URI is ignored.
                boolean timeCheckPassed = (cancelTimestamp == 0) || (timestamp == 0L) || cancelTimestamp >= timestamp;
                // A null FROM_URI cancels whatever is running. An empty one cancels nothing, and
                // any other value must equal the running fromUri.
                if ((cancelFromUri == null) || ((cancelFromUri.length() > 0) && cancelFromUri.equals(fromUri) && timeCheckPassed)) {
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    // The cancelled intent carries the running fromUri but the extras of the
                    // cancel request.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The super call is still needed so the intent is queued, which onHandleIntent skips. Once
        // stopSelf has run, the running download's onHandleIntent sees the cancelled flag.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent sourceIntent) {
        // A cancel request is queued only by the super call in onStartCommand; it downloads nothing.
        if (ACTION_CANCEL.equals(sourceIntent.getAction())) {
            return;
        }
        // fromUri and timestamp are stored before the download starts, so cancels arriving
        // meanwhile can be matched against this request.
        fromUri = sourceIntent.getStringExtra(EXTRA_FROM_URI);
        timestamp = sourceIntent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = sourceIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = sourceIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableMimeTypes = sourceIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = sourceIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            // fromUri may be null in this error intent, since a missing toPath alone also ends up
            // here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), sourceIntent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, sourceIntent);
        // Checked after downloadFile returns, so a cancellation wins even when the file was fully
        // written.
        if (cancelled) {
            broadcastCancelled(fromUri, sourceIntent);
            return;
        }

        // A null result means an error was already reported or the inputs were null, so no
        // downloaded intent follows.
        if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), sourceIntent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            downloadedIntent.putExtras(sourceIntent.getExtras());
        }
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.a(downloadedIntent);
    }


    /**
     * The cancel action is compared in onStartCommand and onHandleIntent; the broadcast actions
     * and extras below key every intent this service builds.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev375438.app350786.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PROGRESS = "com.mivorio.dev375438.app350786.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev375438.app350786.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev375438.app350786.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev375438.app350786.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev375438.app350786.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev375438.app350786.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev375438.app350786.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev375438.app350786.extra.ACCEPT_HEADER";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev375438.app350786.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev375438.app350786.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev375438.app350786.extra.ERROR_MESSAGE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev375438.app350786.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev375438.app350786.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev375438.app350786.extra.TIMESTAMP";

}
