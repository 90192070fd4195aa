/*
 * Downloads files on a worker thread, one queued request at a time, and reports each stage as a
 * local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries
 * the request's extras plus the source URI. onHandleIntent reads the request and calls
 * downloadFile, which holds a Wi-Fi lock while FileFetcher.fetch writes the file and a
 * ProgressReporter relays progress. CANCEL requests are handled in onStartCommand on the main
 * thread. They either stop the running download through shared volatile flags or are parked in
 * queuedCancels until the matching download is dequeued.
 */
package com.kevin.o.chriss.offlinee;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Listener of the download in progress; onStartCommand and onDestroy set its cancelled flag
     * from another thread, hence volatile.
     */
    volatile ProgressReporter reporter;
    /**
     * URI and timestamp of the download most recently dequeued, written on the worker thread in
     * onHandleIntent and read by onStartCommand to match a CANCEL against the running download.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set to true by a matching CANCEL or by onDestroy; onHandleIntent checks it after
     * downloadFile returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    // CANCELs for downloads still waiting in the queue, by URI, with their timestamps
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the file written, or the existing file when overwrite is false and it exists, or
     * null on null arguments or an IOException, which is reported as an ERROR broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intentFromStartCommand) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File dstFile = new File(toPath);
        // A directory target gets a file name guessed from the URI, e.g. toPath "dl" and a URI
        // ending in "a.pdf" give "dl/a.pdf".
        if (dstFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dstFile = new File(dstFile, filename);
        }
        // An existing file is kept without fetching and without a DOWNLOADING broadcast, yet
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && dstFile.exists()) {
            return dstFile;
        }
        final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock whatever
                // the acquire count.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is logged and the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // Broadcasts carry the resolved absolute file path, not the directory that may have
            // been passed in.
            toPath = dstFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.kevin.o.chriss.offlinee.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory("android.intent.category.DEFAULT");
            if (intentFromStartCommand != null) {
                intent.putExtras(intentFromStartCommand.getExtras());
            }
            intent.putExtra("com.kevin.o.chriss.offlinee.extra.FROM_URI", fromUri);
            intent.putExtra("com.kevin.o.chriss.offlinee.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(intent);
            // Stored in the field before fetching so that a CANCEL arriving meanwhile can flag
            // this reporter.
            reporter = new ProgressReporter(fromUri, new Intent(intentFromStartCommand));
            FileFetcher.fetch(fromUri, dstFile, acceptHeader, unacceptableMimeTypes, reporter);
            return dstFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intentFromStartCommand);
        } finally {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intentFromStartCommand) {
        Intent intent = new Intent();
        intent.setAction("com.kevin.o.chriss.offlinee.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (intentFromStartCommand != null) {
            intent.putExtras(intentFromStartCommand.getExtras());
        }
        intent.putExtra("com.kevin.o.chriss.offlinee.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intentFromStartCommand) {
        Intent intent = new Intent();
        intent.setAction("com.kevin.o.chriss.offlinee.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        if (intentFromStartCommand != null) {
            intent.putExtras(intentFromStartCommand.getExtras());
        }
        intent.putExtra("com.kevin.o.chriss.offlinee.extra.FROM_URI", fromUri);
        intent.putExtra("com.kevin.o.chriss.offlinee.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running reporter, so the reporter's onProgress returns
        // true from then on.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is acted on in onStartCommand; its queued intent has nothing to download and
        // would otherwise end as an ERROR for lack of a path.
        if ("com.kevin.o.chriss.offlinee.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields so that onStartCommand can compare later CANCEL requests with this
        // download.
        fromUri = intent.getStringExtra("com.kevin.o.chriss.offlinee.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.kevin.o.chriss.offlinee.extra.TIMESTAMP", 0);
        // A CANCEL that came while this download waited in the queue ends it before it is fetched,
        // unless that cancel is older than the download, as in onStartCommand.
        Long cancelTimestamp = fromUri != null ? queuedCancels.remove(fromUri) : null;
        if (cancelTimestamp != null && !isOlder(cancelTimestamp, timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        final String toPath = intent.getStringExtra("com.kevin.o.chriss.offlinee.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.kevin.o.chriss.offlinee.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.kevin.o.chriss.offlinee.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.kevin.o.chriss.offlinee.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // cancelled is checked first, so a cancel during the fetch yields CANCELLED even if a file
        // came back. A null f without a cancel means downloadFile already sent the ERROR
        // broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (f != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.kevin.o.chriss.offlinee.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.kevin.o.chriss.offlinee.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.kevin.o.chriss.offlinee.extra.TO_PATH", f.getAbsolutePath());
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread. Every
        // intent, CANCEL included, is still queued by the super call at the end.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.kevin.o.chriss.offlinee.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.kevin.o.chriss.offlinee.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.kevin.o.chriss.offlinee.extra.TIMESTAMP", 0);
                boolean timestampOk = true;
                // timestamp belongs to the running download: a cancel at 100 against a download at
                // 200 is ignored, while 0 on either side always passes.
                if (isOlder(cancelTimestamp, timestamp)) {
                    // ignore a cancel request that is older than the current download
                    timestampOk = false;
                }
                // A null URI cancels whatever is running; an empty URI matches nothing and is
                // dropped.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    // Reports this.fromUri, the running download, rather than the request's URI,
                    // which may be null.
                    broadcastCancelled(this.fromUri, intent);
                    // Stops the whole service, not just this download.
                    stopSelf();
                } else if (fromUri.length() > 0) {
                    // A cancel not acted on here may be for a download still waiting in the queue:
                    // onHandleIntent checks it when that download's turn comes.
                    queuedCancels.put(fromUri, cancelTimestamp);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // True for a cancel older than the download; 0 on either side means no timestamp
    private static boolean isOlder(long cancelTimestamp, long downloadTimestamp) {
        return cancelTimestamp != 0 && downloadTimestamp != 0 && cancelTimestamp < downloadTimestamp;
    }

    /**
     * ProgressListener that reports the download progress as local broadcasts
     */
    final class ProgressReporter implements FileFetcher.ProgressListener {
        /**
         * Set from the main thread while onProgress reads it on the worker thread.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        /**
         * Set through setTotalBytes; it is 0 until then.
         */
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2097152 bytes. A total of 100000000 gives
            // 5000000, while 10000000 gives 500000 and so 2097152, as does a total of 0.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent and the method returns true.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intentFromStartCommand) {
            Intent intent = new Intent();
            intent.setAction("com.kevin.o.chriss.offlinee.FileDownloader.broadcast.PROGRESS");
            intent.addCategory("android.intent.category.DEFAULT");
            if (intentFromStartCommand != null) {
                intent.putExtras(intentFromStartCommand.getExtras());
            }
            intent.putExtra("com.kevin.o.chriss.offlinee.extra.FROM_URI", fromUri);
            intent.putExtra("com.kevin.o.chriss.offlinee.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.kevin.o.chriss.offlinee.extra.TOTAL_BYTES", totalBytes);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
