/*
 * Runs SetRingtoneService under Robolectric through AndroidHost, starting it with an intent that
 * carries an AudioItem, a folder and a sound type, then waiting for the local broadcast it sends
 * back. listen registers one receiver that adds both the success and error broadcasts to the
 * shared heard list. setSound returns the first broadcast added after its own start, so listen
 * must be called on the same host before any setSound.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as each kind of sound, started and heard as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extra keys and broadcast actions are this prefix plus a suffix, such as PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.";
    private static final String TRACK = "audio620561_morning.wav";

    /**
     * Shared by the receiver and setSound, and it grows across calls within one test, which is why
     * setSound reads from the index where its own broadcast lands.
     */
    private final List<Intent> heard = new ArrayList<>();

    private Intent setSound(AndroidHost host, String url, int type) {
        AudioItem item = new AudioItem();
        item.title = "Morning Prayer";
        item.url = url;
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", item)
            .putExtra(PREFIX + "AUDIO_FOLDER", "")
            .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // The size is taken once the start request is made, then runUntil waits for the list to
        // grow, with a limit of 10000. For example, on the third pass of the loop before is 2, so
        // heard.get(2) is that pass's broadcast.
        int before = heard.size();
        host.runUntil(() -> heard.size() > before, 10000);
        return heard.get(before);
    }

    private void listen(AndroidHost host) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // One receiver takes both actions, so success and error land in the same list in arrival
        // order.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @Test
    public void eachTypeCopiesTheTrackAndMakesItTheDefault() {
        AndroidHost host = new AndroidHost();
        listen(host);
        // The three arrays are parallel by index, and the fourth entry repeats the ringtone so the
        // same file is set a second time.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_RINGTONES };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_RINGTONE };
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound(host, TRACK, types[i]).getAction());
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), TRACK);
            // More than 1000 bytes shows the track's content was written, not just an empty file
            // created.
            assertTrue(file.length() > 1000);
            // The row the host reports as the default for this type must point at the copied
            // file's absolute path.
            ContentValues row = host.defaultSound(types[i]);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for (String flag : flags) {
                // Only the flag for this pass's type may be true. For TYPE_NOTIFICATION,
                // IS_NOTIFICATION is true and IS_RINGTONE and IS_ALARM are false.
                assertEquals(flag.equals(flags[i]), row.getAsBoolean(flag));
            }
        }
        // Setting the same track again replaced its row: one row a file.
        assertEquals(3, host.mediaStore.rows.size());
    }

    @Test
    public void itemWithNoFileIsAnError() {
        AndroidHost host = new AndroidHost();
        listen(host);
        // An item whose url is null must end in ERROR rather than RINGTONE_SET.
        assertEquals(PREFIX + "ERROR", setSound(host, null, RingtoneManager.TYPE_ALARM).getAction());
    }
}
