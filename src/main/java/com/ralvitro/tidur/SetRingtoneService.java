/*
 * Handles each intent on IntentService's worker thread, one at a time. It reads the item, folder
 * and type extras, builds MediaStore values, and opens the source stream. It then copies the file
 * in along one of two API-level paths and makes the resulting content URI the default for the
 * type. Any IOException or RuntimeException along the way becomes the error broadcast, so the
 * sender always receives exactly one reply.
 */
package com.ralvitro.tidur;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (EXTRA_RINGTONE_TYPE, a
 * RingtoneManager type). The track's file, an asset in EXTRA_AUDIO_FOLDER or a file fetched by
 * its URI, is copied to the public external folder for that sound type (Alarms, Notifications or
 * Ringtones) and added to the MediaStore as such a sound: before Android 10 as a file the service
 * writes there, from 10 on through the MediaStore, which places it. Broadcasts
 * ACTION_RINGTONE_SET, or ACTION_ERROR with EXTRA_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.ralvitro.tidur.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ralvitro.tidur.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ralvitro.tidur.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_MESSAGE = "com.ralvitro.tidur.SetRingtoneService.MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.ralvitro.tidur.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.ralvitro.tidur.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to ringtone; any type other than alarm or notification also goes
        // to the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        Intent result;
        try {
            // The copy is named after the URI's last segment: for "sounds/bell.mp3" this is
            // "bell.mp3", whose extension also gives the MIME type. A null item throws here and
            // ends as ACTION_ERROR.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // Exactly one of the three flags is true, matching the type; IS_MUSIC is false so the
            // sound is not marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // An asset is opened as folder/uri when a folder is given, else by its uri alone; any
            // other item is fetched over the network, which the worker thread allows.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file in the folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // On Android 10 and later the row is inserted first, and the file is then written
                // through the content URI it returns.
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    // Closed here because copy, which closes both streams, is never reached on
                    // this path.
                    in.close();
                    throw new IOException("Not added to the media store: " + name);
                }
                copy(in, getContentResolver().openOutputStream(sound));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored: mkdirs also returns false when the folder already exists.
                dir.mkdirs();
                File file = new File(dir, name);
                // A file with the same name in the folder is overwritten.
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                // An earlier copy of the same file leaves its row behind: replace it.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                sound = getContentResolver().insert(table, values);
                if (sound == null) {
                    throw new IOException("Not added to the media store: " + path);
                }
            }
            // The new media row becomes the default sound for the type; a refusal here is a
            // RuntimeException and ends as ACTION_ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ACTION_ERROR);
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            result.putExtra(EXTRA_MESSAGE, getString(R.string.unable_to_set_sound, String.valueOf(e.getMessage())));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes both streams, whether the copy
     * ended normally or by an exception.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
