package com.mivorio.dev513556.app473897;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile String currentUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * This is polled during the download. Progress is broadcast only while the download has
         * not been cancelled, and the return value tells the downloader to stop.
         */
        @Override
        public final boolean isCancelled(long bytesDownloaded) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytesDownloaded, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags are set before super.onDestroy so that a running download sees the cancellation.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents were already acted on in onStartCommand; here they only end their start.
        if ("com.mivorio.dev513556.app473897.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // The URL and timestamp are stored in fields so that a later CANCEL intent can be matched
        // against the active download.
        currentUrl = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev513556.app473897.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.ACCEPT_HEADER");
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev513556.app473897.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev513556.app473897.extra.OVERWRITE", true);

        File file = null;
        if (currentUrl == null || toPath == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
        } else {
            file = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancelled download reports CANCELLED even when a file was returned, and never
            // reports DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(currentUrl, intent);
            } else if (file != null) {
                broadcastDownloaded(currentUrl, file.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * CANCEL intents are handled here on the main thread, because queued intents only reach
     * onHandleIntent after the current download finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev513556.app473897.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev513556.app473897.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev513556.app473897.extra.TIMESTAMP", 0);
                // A zero timestamp on either side always matches. Otherwise the cancel must not be
                // older than the running request, so a stale cancel cannot stop a newer download
                // of the same URL.
                boolean isUrlTimelyForCancel = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A null URI cancels whatever is running. An empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUrl) && isUrlTimelyForCancel)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUrl, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts a {@code .FileDownloader.broadcast.ERROR} intent with optional cargo
     *
     * @param originalUrl  the original URL that was to be downloaded
     * @param errorMessage the error message describing the error
     * @param cargo        any cargo to carry over to the broadcast
     */
    private void broadcastError(String originalUrl, String errorMessage, Intent cargo) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev513556.app473897.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (cargo != null) {
            errorIntent.putExtras(cargo);
        }
        errorIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", originalUrl);
        errorIntent.putExtra("com.mivorio.dev513556.app473897.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Broadcasts a {@code .FileDownloader.broadcast.CANCELLED} intent
     *
     * @param originalUrl the original URL that was to be downloaded
     * @param cargo       any cargo to carry over to the broadcast
     */
    private void broadcastCancelled(String originalUrl, Intent cargo) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev513556.app473897.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (cargo != null) {
            cancelledIntent.putExtras(cargo);
        }
        cancelledIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", originalUrl);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Broadcasts a {@code .FileDownloader.broadcast.PROGRESS} intent with optional cargo
     *
     * @param originalUrl    the original URL that was to be downloaded
     * @param bytesDownloaded so far
     * @param totalBytes     known at present
     * @param cargo          any cargo to carry over to the broadcast
     */

    private void broadcastProgress(String originalUrl, long bytesDownloaded, long totalBytes, Intent cargo) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.mivorio.dev513556.app473897.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (cargo != null) {
            progressIntent.putExtras(cargo.getExtras());
        }
        progressIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", originalUrl);
        progressIntent.putExtra("com.mivorio.dev513556.app473897.extra.PROGRESS_BYTES", bytesDownloaded);
        progressIntent.putExtra("com.mivorio.dev513556.app473897.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * Broadcasts {@code .FileDownloader.broadcast.DOWNLOADED} intent with optional cargo
     *
     * @param originalUrl the original URL that was to be downloaded
     * @param toPath      the absolute path of the downloaded file
     * @param cargo       any cargo to carry over to the broadcast
     */
    private void broadcastDownloaded(String originalUrl, String toPath, Intent cargo) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev513556.app473897.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (cargo != null) {
            downloadedIntent.putExtras(cargo.getExtras());
        }
        downloadedIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", originalUrl);
        downloadedIntent.putExtra("com.mivorio.dev513556.app473897.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Downloads a file while holding a Wi-Fi lock and broadcasting its progress
     *
     * @param from                  the URL to download
     * @param to                    a file or directory to save the download to
     * @param acceptHeader          an optional Accept: header to send to the server
     * @param unacceptableMimeTypes MIME types that are not accepted for the download
     * @param overwrite             whether to overwrite any existing file
     * @param cargo                 any cargo to carry over to the broadcast
     * @return the downloaded file
     */
    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent cargo) {
        File result = null;
        if (from != null && to != null) {
            File destination = new File(to);
            // When the target is a directory, the file name is guessed from the URL.
            if (destination.isDirectory()) {
                String filename = URLUtil.guessFileName(from, null, null);
                if (filename != null) {
                    destination = new File(destination, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off, an existing file is returned as the result without any network
            // access and without a DOWNLOADING broadcast.
            if (!overwrite && destination.exists()) {
                result = destination;
            } else {
                WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Because the lock is not reference-counted, the single release in the
                        // finally block fully frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String toPath = destination.getAbsolutePath();
                    broadcastDownloading(from, toPath, cargo);
                    // The cargo is copied so that progress broadcasts carry the original extras.
                    progressListener = new DownloadProgressListener(from, new Intent(cargo));
                    DownloadUtils.download(from, destination, acceptHeader, unacceptableMimeTypes, progressListener);
                    result = destination;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(from, e.getMessage(), cargo);
                } finally {
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Broadcasts {@code .FileDownloader.broadcast.DOWNLOADING} intent with optional cargo
     *
     * @param originalUrl the original URL that was to be downloaded
     * @param toPath      the absolute path the file is downloaded to
     * @param cargo       any cargo to carry over to the broadcast
     */
    private void broadcastDownloading(String originalUrl, String toPath, Intent cargo) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.mivorio.dev513556.app473897.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (cargo != null) {
            downloadingIntent.putExtras(cargo.getExtras());
        }
        downloadingIntent.putExtra("com.mivorio.dev513556.app473897.extra.FROM_URI", originalUrl);
        downloadingIntent.putExtra("com.mivorio.dev513556.app473897.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

}
