/*
 * Downloads one URL per request to a local file on the IntentService worker thread and reports
 * each stage through local broadcasts (downloading, progress, downloaded, cancelled, error) that
 * copy the request's extras. onStartCommand runs before the intent is queued, so a cancel request
 * can flag the current download while it is still running. The volatile fields sourceUri,
 * timestamp, cancelled and listener are how that thread sees which download is current and stops
 * it: the ProgressReporter's flag is what reportProgress returns to HttpDownloader. A Wi-Fi lock
 * is held around the transfer and released in finally.
 */
package net.mivorio.dev260045.app790927;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Timestamp of the request being handled, or 0 when the request had none; onStartCommand
     * compares cancel timestamps against it.
     */
    private volatile long timestamp;
    private volatile String sourceUri;
    /**
     * Written from onStartCommand and onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Also flags the active ProgressReporter, so a running transfer sees the cancel at its
        // next progress report.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Replaced for each download in downloadFile, and null until the first one starts.
     */
    volatile ProgressReporter listener;

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were handled in onStartCommand.
        if ("net.mivorio.dev260045.app790927.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Reset here because a cancel aimed at an earlier request may have left the flag set.
        cancelled = false;
        sourceUri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.mivorio.dev260045.app790927.extra.TIMESTAMP", 0);
        String destPath = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev260045.app790927.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app790927.extra.OVERWRITE", true);

        if (sourceUri == null || destPath == null)
        {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File dest = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before dest, so a cancelled run never reports DOWNLOADED even when a file was
        // returned.
        if (cancelled)
        {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // A null dest means the error was already broadcast in downloadFile.
        if (dest != null)
            broadcastDownloaded(sourceUri, dest.getAbsolutePath(), intent);
    }

    private File downloadFile(String specString, String path, String acceptHeader, Collection<String> unacceptableMimetypes, boolean overwrite, Intent intent)
    {
        if (specString == null || path == null)
            return null;

        File dest = new File(path);
        // A directory target gets a file name guessed from the URL, so a URL ending in /b.pdf is
        // saved as b.pdf inside that directory.
        if (dest.isDirectory())
        {
            String guessedFileName = URLUtil.guessFileName(specString, null, null);
            if (guessedFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            dest = new File(dest, guessedFileName);
        }

        // An existing file counts as success without any network access, and onHandleIntent then
        // reports it as DOWNLOADED.
        if (! overwrite && dest.exists())
            return dest;

        WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try
        {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire
                // however many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try
                {
                    // If the lock is unsupported, the download goes ahead without it.
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException uoe)
                {
                    uoe.printStackTrace();
                }
            }

            broadcastDownloading(specString, dest.getAbsolutePath(), intent);

            // Gets a copy of the request intent so progress broadcasts carry its extras, and is
            // stored in the field so a cancel from onStartCommand can reach it.
            listener = new ProgressReporter(specString, new Intent(intent));

            if (specString == null)
                throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection conn = HttpDownloader.openConnection(specString, acceptHeader, null, 30000, 60000);

            if (conn != null)
            {
                // Rejection by content type is raised as FileNotFoundException, an IOException, so
                // the catch below turns it into an ERROR broadcast with this message.
                if (unacceptableMimetypes != null && HttpDownloader.hasUnacceptableContentType(conn, unacceptableMimetypes))
                    throw new FileNotFoundException("Unacceptable content-type.");

                HttpDownloader.downloadToFile(conn, dest, listener);
            }
        }
        catch (IOException ioe)
        {
            // Only IOExceptions become an ERROR broadcast with a null result; runtime exceptions
            // such as the missing-filename IllegalArgumentException propagate out of
            // onHandleIntent.
            ioe.printStackTrace();
            broadcastError(specString, ioe.getMessage(), intent);
            return null;
        }
        finally
        {
            // isHeld is checked because acquire may have failed or been skipped.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return dest;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev260045.app790927.FileDownloader.action.CANCEL"))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FROM_URI");
                long ts = intent.getLongExtra("net.mivorio.dev260045.app790927.extra.TIMESTAMP", 0);
                // A missing timestamp on either side matches; otherwise the cancel must not be
                // older than the current request, so with a current timestamp of 1000 a cancel
                // stamped 900 is ignored and one stamped 1000 applies.
                boolean matchingTimestamps = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A cancel without FROM_URI stops whatever is running, an empty FROM_URI stops
                // nothing, and any other value must equal the current sourceUri.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && matchingTimestamps))
                {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    broadcastCancelled(sourceUri, intent);
                }
            }
        }

        // super still queues every intent for onHandleIntent, which skips cancel actions.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Unlike the other helpers, this one tolerates an intent with no extras.
     */
    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev260045.app790927.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String message, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev260045.app790927.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev260045.app790927.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev260045.app790927.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev260045.app790927.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev260045.app790927.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handed to HttpDownloader for one download; its cancelled flag is set from the main thread
     * and read during the transfer.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener
    {
        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;
        private Intent sourceIntent;

        ProgressReporter(String fromUri, Intent sourceIntent)
        {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize()
        {
            // Reads are 5% of the total size with a floor of 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while an unknown total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1048576);
        }

        @Override
        public final boolean reportProgress(long progressBytes)
        {
            if (! cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            // Once cancelled, no more PROGRESS broadcasts are sent, and true is returned on every
            // call.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent)
        {
            Intent broadcast = new Intent();
            broadcast.setAction("net.mivorio.dev260045.app790927.FileDownloader.broadcast.PROGRESS");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", fromUri);
            broadcast.putExtra("net.mivorio.dev260045.app790927.extra.PROGRESS_BYTES", progressBytes);
            broadcast.putExtra("net.mivorio.dev260045.app790927.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
}
