/*
 * Tests SetRingtoneService end to end under Robolectric: each test starts the service with an
 * audio item, a folder and a ringtone type, then checks the single broadcast it sends. setSound
 * registers a receiver for both result actions, runs the service's handler and drains the main
 * looper so the broadcast arrives. assertDefaultSound then reads the system default for that type
 * back from the media store and compares the copied file with the source. A StreamServer shared by
 * all tests serves the remote tracks; it is started once before the class and stopped after it.
 */
package com.ralvitro.tidur;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SetRingtoneService started with the extras a screen sends; its broadcast caught as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared by every test so remote items can be fetched by URL; set in startServer and stopped
     * in stopServer.
     */
    private static StreamServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StreamServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Returns the only broadcast the service sends for one request, failing if there are none or
     * several.
     */
    private Intent setSound(AudioItem item, String folder, int type) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.ralvitro.tidur.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ralvitro.tidur.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter holds both the success and the error action, so one receiver catches either
        // outcome.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.ralvitro.tidur.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ralvitro.tidur.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.ralvitro.tidur.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread, so the copy and the settings
        // change are finished when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Broadcasts are delivered through the main looper, so it must be idled before got is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, got.size());
        return got.get(0);
    }

    /** The default sound of the type is a media-store sound of that kind only, a copy of the track in its folder. */
    private void assertDefaultSound(Intent broadcast, int type, String directory, long length) {
        // The broadcast's message is the assertion text, so an error broadcast here fails with its
        // own reason.
        assertEquals(broadcast.getStringExtra("com.ralvitro.tidur.SetRingtoneService.MESSAGE"),
                "com.ralvitro.tidur.SetRingtoneService.RINGTONE_SET", broadcast.getAction());
        Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM},
                null, null, null);
        // The default URI must resolve to a media-store row; no row means the default points at
        // nothing.
        assertTrue(sound.moveToFirst());
        File copy = new File(sound.getString(0));
        // The copy's folder is checked by name only, e.g. Environment.DIRECTORY_ALARMS for an
        // alarm.
        assertEquals(directory, copy.getParentFile().getName());
        assertEquals(length, copy.length());
        // Exactly one kind flag matches the type: for TYPE_ALARM the expected list is [false,
        // false, true], so a row also marked as ringtone or notification fails.
        assertEquals(Arrays.asList(type == RingtoneManager.TYPE_RINGTONE, type == RingtoneManager.TYPE_NOTIFICATION,
                type == RingtoneManager.TYPE_ALARM), Arrays.asList(sound.getInt(1) != 0, sound.getInt(2) != 0,
                sound.getInt(3) != 0));
        sound.close();
    }

    /**
     * Counts the bytes one read at a time until end of stream, then closes it; this gives the
     * expected size of the copy.
     */
    private static long length(InputStream in) throws Exception {
        long length = 0;
        while (in.read() != -1) {
            length++;
        }
        in.close();
        return length;
    }

    @Test
    public void makesAnAssetTrackTheDefaultAlarmSound() throws Exception {
        Intent broadcast = setSound(new AudioItem("soft_bell.wav", "Soft bell", "", AudioItem.Source.ASSET),
                "Audio304108", RingtoneManager.TYPE_ALARM);
        // The asset path is the folder extra followed by the item's file name, so the copy must
        // match that asset's size.
        assertDefaultSound(broadcast, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                length(app.getAssets().open("Audio304108/soft_bell.wav")));
    }

    @Test
    public void makesARemoteFileTheDefaultNotificationSound() throws Exception {
        Intent broadcast = setSound(new AudioItem(server.url("/files/tone.wav"), "Tone", "", AudioItem.Source.REMOTE),
                "Audio304108", RingtoneManager.TYPE_NOTIFICATION);
        // The expected size comes from fetching the same URL again from the shared server.
        assertDefaultSound(broadcast, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                length(new URL(server.url("/files/tone.wav")).openStream()));
    }

    @Test
    public void reportsErrorForATrackItCannotCopy() {
        // The copy of this track fails, so the service must send ERROR instead of RINGTONE_SET.
        Intent broadcast = setSound(new AudioItem(server.url("/files/gone.wav"), "Gone", "", AudioItem.Source.REMOTE),
                "Audio304108", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("com.ralvitro.tidur.SetRingtoneService.ERROR", broadcast.getAction());
        // The error message has to name the file that could not be copied.
        assertTrue(broadcast.getStringExtra("com.ralvitro.tidur.SetRingtoneService.MESSAGE").contains("gone.wav"));
        // A failed copy must leave no default notification sound behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
