/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track and
 * the sound type, copyAsset writes the asset to public storage, addToMediaStore registers the
 * copy, and RingtoneManager points the chosen default at the new row. The steps must run in that
 * order, since the MediaStore row refers to the copied file by path and the default refers to the
 * row's URI. Any IOException or RuntimeException ends the chain and becomes the ERROR broadcast.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a playlist track the ringtone, notification or alarm sound: copies the track's asset into
 * the shared folder for that kind of sound, adds the copy to the MediaStore as one, and makes it
 * the default through RingtoneManager. The outcome is a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM =
        "com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER =
        "com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.AUDIO_FOLDER";
    /** A RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE =
        "com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET =
        "com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR =
        "com.rennonor.sholawatnissa.sabyanoffline.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type reads as -1. soundFolder then throws IllegalArgumentException, which the
        // catch turns into ACTION_ERROR before anything is written.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Only asset tracks can be copied; a missing or non-asset item goes straight to the
            // error broadcast.
            if (item == null || !item.isAsset())
                throw new FileNotFoundException("The track has no file to copy");
            File file = copyAsset(item.url, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set the sound", e);
            result = new Intent(ACTION_ERROR);
        }
        // Exactly one broadcast is sent per intent, on success or failure, and it reaches only
        // receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the asset (under folder, when there is one) into the shared folder for type. */
    private File copyAsset(String name, String folder, int type) throws IOException {
        // For example, folder "audio" and name "a.mp3" give the asset path "audio/a.mp3"; a null
        // or empty folder uses the name alone.
        String path = (folder != null && folder.length() > 0) ? folder + "/" + name : name;
        File dir = Environment.getExternalStoragePublicDirectory(soundFolder(type));
        // Creates the shared folder when it is absent; the copy aborts if a non-directory already
        // sits there or mkdirs fails.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
            throw new IOException("No folder for the sound: " + dir);
        // Only the last path segment names the copy, so "x/a.mp3" lands as "a.mp3", and
        // FileOutputStream overwrites an earlier copy of that name.
        File file = new File(dir, new File(name).getName());
        InputStream in = getAssets().open(path);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                // The nested finally blocks close the output before the input, and they still
                // close the input when opening the output fails.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Adds the file to the MediaStore as a sound of the given type only, replacing any row an
     * earlier copy of the same file left there, and returns the new row's URI.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = file.getAbsolutePath();
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : file.getName());
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true for a valid type, and IS_MUSIC is false so the
        // copy is not marked as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = resolver.insert(table, values);
        if (uri == null)
            throw new IOException("The MediaStore did not take " + path);
        return uri;
    }

    private static String soundFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
