/*
 * onHandleIntent reads the item, folder and type and screens out what cannot be copied; setSound
 * copies, enters and sets the track. The broadcast depends only on whether a uri came back. A
 * printed IOException and a refused insert therefore both end as ERROR, and neither broadcast
 * carries extras.
 */
package com.mivorio.dev689882.app761068;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound, one intent at a time on
 * its worker thread. It copies the track (an asset of the given folder, or a remote file) into the
 * public Ringtones, Notifications or Alarms folder on external storage, enters the copy in the
 * MediaStore as that kind of sound and sets it as the default, then broadcasts RINGTONE_SET, or
 * ERROR when the item is missing or a live stream or any step fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_ITEM";
    /**
     * Folder the asset's uri is relative to; null or empty means the asset root, and remote items
     * ignore it.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev689882.app761068.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Both broadcasts carry CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev689882.app761068.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev689882.app761068.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Uri sound = null;
        // Items with no uri, and live streams, are never copied; sound stays null and ERROR is
        // sent.
        if (item != null && item.uri != null && !item.type.isLiveStream()) {
            try {
                sound = setSound(item, folder, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(new Intent(sound != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies, enters and sets the track; returns its MediaStore uri, or null when the MediaStore refused it. */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm have their own folders; any other type, ringtone included, goes
        // to Ringtones. For example, TYPE_ALARM writes into the public Alarms directory.
        final File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The copy is named after the uri's last path segment: uri "tones/bell.mp3" becomes
        // bell.mp3 in that folder, and an earlier file of the same name is overwritten.
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final File file = new File(dir, name);

        final InputStream in;
        final String mimeType;
        // Assets open under the folder: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
        // or empty folder opens the uri as is.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
            // Guessed from the name's extension; null when the extension is unknown.
            mimeType = URLConnection.guessContentTypeFromName(name);
        } else {
            // Other items are fetched by url with a 30 s connect and 60 s read timeout; a timeout
            // is an IOException and so ends as ERROR.
            final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            in = connection.getInputStream();
            mimeType = connection.getContentType();
        }
        // Copies 8 KB at a time until read returns -1. The output closes through
        // try-with-resources and the input in finally, so both close even when a write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }

        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        // The absolute path is both the DATA value and the key by which the earlier row is
        // deleted.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A track set before already has its row; the new one replaces it.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // A null insert result sets no default and is returned, which onHandleIntent reports as
        // ERROR.
        final Uri sound = resolver.insert(table, values);
        if (sound != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
        return sound;
    }
}
