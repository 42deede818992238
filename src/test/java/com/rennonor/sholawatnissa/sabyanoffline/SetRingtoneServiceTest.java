package com.rennonor.sholawatnissa.sabyanoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Setting a track as each kind of sound, started and heard as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.";
    private static final String TRACK = "audio620561_morning.wav";

    /** The device's MediaStore, as far as the service uses it: rows kept in memory. */
    public static class MediaStandIn extends ContentProvider {
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.put(nextId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, nextId++);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            assertEquals(MediaStore.MediaColumns.DATA + "=?", where);
            int before = rows.size();
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    private final List<Intent> heard = new ArrayList<>();

    private Intent setSound(AndroidHost host, String url, int type) {
        AudioItem item = new AudioItem();
        item.title = "Morning Prayer";
        item.url = url;
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", item)
            .putExtra(PREFIX + "AUDIO_FOLDER", "")
            .putExtra(PREFIX + "RINGTONE_TYPE", type));
        int before = heard.size();
        host.runUntil(() -> heard.size() > before, 10000);
        return heard.get(before);
    }

    private void listen(AndroidHost host) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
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
        MediaStandIn media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        listen(host);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_RINGTONES };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_RINGTONE };
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound(host, TRACK, types[i]).getAction());
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), TRACK);
            assertTrue(file.length() > 1000);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            ContentValues row = media.rows.get(ContentUris.parseId(sound));
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for (String flag : flags) {
                assertEquals(flag.equals(flags[i]), row.getAsBoolean(flag));
            }
        }
        // Setting the same track again replaced its row: one row a file.
        assertEquals(3, media.rows.size());
    }

    @Test
    public void itemWithNoFileIsAnError() {
        AndroidHost host = new AndroidHost();
        listen(host);
        Intent error = setSound(host, null, RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", error.getAction());
        assertEquals("Unable to set the sound",
            error.getStringExtra("com.rennonor.sholawatnissa.sabyanoffline.extra.ERROR_MESSAGE"));
    }
}
