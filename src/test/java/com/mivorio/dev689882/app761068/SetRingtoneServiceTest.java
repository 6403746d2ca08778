/*
 * Checks that SetRingtoneService copies an asset into the public Notifications folder, enters it
 * in the MediaStore and makes it the default notification sound, and that a stream or a missing
 * asset gives an error broadcast instead. A fake provider registered under the media authority
 * records the row the service inserts. setSound drives one service start synchronously and returns
 * the last broadcast. Every start asks for the notification type.
 */
package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Stands in for the MediaStore, which the Robolectric host lacks: keeps the last row entered. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can read the inserted row without keeping the provider instance; each
         * insert overwrites it.
         */
        static ContentValues row;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { row = values; return ContentUris.withAppendedId(uri, 7); }
        /**
         * Answers with the MIME type of the last inserted row, whatever URI is asked for.
         */
        @Override public String getType(Uri uri) { return row.getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the service one start and returns the broadcast it answered with. */
    private Intent setSound(AudioItem item, String folder) {
        Intent start = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent is called directly on the created service, so all of its work and its
        // broadcast happen before this returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(start);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast counts, so the second call in
        // liveStreamOrMissingAssetIsAnError reads its own answer and not the first call's.
        Intent answer = sent.get(sent.size() - 1);
        assertTrue(answer.hasCategory(Intent.CATEGORY_DEFAULT));
        return answer;
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // RingtoneManager asks for the type under the user's authority
        ShadowContentResolver.registerProviderInternal("0@media", media);

        Intent answer = setSound(new AudioItem("ident.wav", "Ident", null, AudioItem.Type.ASSET), "Radio218232");
        assertEquals("com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_SET", answer.getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "ident.wav");
        // The copy must hold as many bytes as the asset, so a truncated copy fails here.
        assertEquals(app.getAssets().openFd("Radio218232/ident.wav").getLength(), copy.length());
        // Joining the three columns into one string shows all of them when the assertion fails.
        assertEquals(copy.getPath() + " true false", MediaProvider.row.getAsString(MediaStore.MediaColumns.DATA) + " "
                + MediaProvider.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION) + " "
                + MediaProvider.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("content://media/external/audio/media/7",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    @Test
    public void liveStreamOrMissingAssetIsAnError() {
        String error = "com.mivorio.dev689882.app761068.SetRingtoneService.ERROR";
        assertEquals(error, setSound(new AudioItem("http://127.0.0.1:18232/stream", "Live", null, AudioItem.Type.STREAM), "Radio218232").getAction());
        assertEquals(error, setSound(new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET), "Radio218232").getAction());
    }
}
