/*
 * Runs SetRingtoneService on an AudioItem and checks each part of what it does. It copies the file
 * into the public folder for the requested sound type, inserts one MediaStore row, makes that row
 * the type's default, and broadcasts RINGTONE_SET or ERROR locally. MediaRows is registered as the
 * MediaStore provider so the inserted rows can be inspected, and setUp records each broadcast
 * action without its prefix. setAs runs the service to completion on the test thread, and
 * assertSetAs then checks the file bytes, the row, the default and the broadcasts.
 */
package net.mivorio.dev260045.app790927;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The service's extras and broadcast actions are this prefix plus a name; the receiver strips
     * the prefix so broadcasts holds just "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "net.mivorio.dev260045.app790927.SetRingtoneService.";
    private static final String FOLDER = "Radio229770/radio_playlist_790927_260045_229770";
    /**
     * The path is relative to the directory the tests run from. The remote case compares against
     * these bytes too, so the server's track.mp3 must hold the same bytes.
     */
    private static final String JINGLE = "src/main/assets/" + FOLDER + "/jingle.mp3";

    /** The MediaStore of the test: keeps the inserted rows; a row's type is its MIME_TYPE. */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows are kept in insert order, and the row at list index n - 1 is the one given id n.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are copied so the recorded row cannot change if the caller reuses its
            // ContentValues.
            rows.add(new ContentValues(values));
            // Ids are 1-based: the first insert returns .../1, which is why getType subtracts 1 to
            // find the row.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // delete, query and update do nothing; the service's use of them has no effect on the
            // recorded rows.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final List<String> broadcasts = new ArrayList<>();
    private final MediaRows media = new MediaRows();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registering under MediaStore.AUTHORITY routes the service's MediaStore calls to media.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The filter also lists CATEGORY_DEFAULT, so broadcasts that carry that category still
        // match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Starts the service with the intent the screens build (Radio229770.setTrackAsType). */
    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the service's work has finished when it returns.
        // Idling the main looper then delivers the local broadcasts that were posted to it.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file is in the type's folder, registered as a sound of that type, and the type's default. */
    private void assertSetAs(int type, String directory, String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // The copied file must be byte-for-byte the source jingle.
        assertArrayEquals(Files.readAllBytes(Paths.get(JINGLE)), Files.readAllBytes(file.toPath()));
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // IS_RINGTONE is true only for a ringtone and IS_ALARM only for an alarm; IS_MUSIC is
        // always false.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // The first insert into MediaRows gets id 1, so the default must point at external audio
        // item 1; only the paths are compared.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1).getPath(), set.getPath());
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
    }

    @Test
    public void assetBecomesRingtone() throws Exception {
        setAs(new AudioItem("jingle.mp3", "Jingle", "", null, null, null, AudioItem.MediaType.ASSET),
                RingtoneManager.TYPE_RINGTONE);
        assertSetAs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "jingle.mp3");
    }

    @Test
    public void remoteFileBecomesAlarm() throws Exception {
        // The server lives only for this test, on a free port. Its URL goes into the item, and it
        // is stopped before the checks because setAs has already finished the download.
        StationServer server = StationServer.start(0);
        try {
            String url = "http://localhost:" + server.getPort() + "/Radio229770/track.mp3";
            setAs(new AudioItem(url, "Track", "", null, null, null, AudioItem.MediaType.REMOTE),
                    RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop();
        }
        assertSetAs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track.mp3");
    }

    @Test
    public void missingAssetIsAnError() {
        // A notification request for an asset that does not exist leaves no file, no row and no
        // default, and sends only ERROR.
        setAs(new AudioItem("missing.mp3", "Missing", "", null, null, null, AudioItem.MediaType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        assertFalse(new File(dir, "missing.mp3").exists());
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(List.of("ERROR"), broadcasts);
    }
}
