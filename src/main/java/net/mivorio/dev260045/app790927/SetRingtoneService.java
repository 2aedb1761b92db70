package net.mivorio.dev260045.app790927;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Sets a track as the phone's ringtone, notification or alarm sound. From the extras AUDIO_ITEM (the
 * {@link AudioItem}), AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (a RingtoneManager
 * TYPE_ constant) it copies the bundled asset or the remote file into the public Ringtones,
 * Notifications or Alarms folder, registers the copy in the MediaStore, makes it the default sound
 * of that type and broadcasts (locally) RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "net.mivorio.dev260045.app790927.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = ACTION_RINGTONE_SET;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            String directory = directoryFor(type);
            if (item == null || directory == null) {
                throw new IOException("No track or unknown ringtone type " + type);
            }
            File file = copyToPublicFolder(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), directory);
            Uri uri = register(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // A RuntimeException is mostly a SecurityException (storage or settings permission).
            Log.w(TAG, "Unable to set the track as sound", e);
            action = ACTION_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** The public folder of a RingtoneManager type, or null for an unknown type. */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** Copies the track's bytes to the public folder {@code directory}, named after its uri. */
    @SuppressWarnings("deprecation")
    private File copyToPublicFolder(AudioItem item, String folder, String directory) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        File file = new File(dir, fileName(item));
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            // The same path rule as the screens' asset playback and track info.
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else if (item.isRemote() && !item.type.isLiveStream()) {
            connection = HttpDownloader.openConnection(item.uri, null, null, 30000, 60000);
            in = connection.getInputStream();
        } else {
            throw new IOException("No file to copy for " + item.uri);
        }
        boolean copied = false;
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            copied = true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!copied) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
        return file;
    }

    /** The last segment of the track's uri, else its title; characters unsafe in file names replaced. */
    private static String fileName(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = TextUtils.isEmpty(item.title) ? "track" : item.title;
        }
        return name.replaceAll("[^A-Za-z0-9._ -]", "_");
    }

    /**
     * Registers the copy in the MediaStore as a sound of {@code type} (replacing an earlier row of the
     * same file) and returns its content uri.
     */
    @SuppressWarnings("deprecation")
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = (dot < 0) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }
}
