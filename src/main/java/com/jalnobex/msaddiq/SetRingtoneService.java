/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from the extras, calls setSound, and always sends exactly one local
 * broadcast with the outcome. setSound picks the public directory from the type, opens the audio
 * from the app's assets or the download cache, and describes the copy in ContentValues. From
 * Android Q the audio is written through a new MediaStore entry; before Q it is written as a file
 * whose path becomes the entry's DATA. The entry's uri is then made the default for the type and
 * read back to confirm the change took.
 */
package com.jalnobex.msaddiq;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies its audio into the
 * public directory for that kind of sound, adds the copy to MediaStore and makes it the default.
 * Broadcasts RINGTONE_SET when done and ERROR when the track could not be set.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    static final String EXTRA_AUDIO_ITEM = "com.example.audioapp.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.example.audioapp.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.example.audioapp.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.example.audioapp.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.example.audioapp.SetRingtoneService.ERROR";

    /**
     * The cache file whose map holds downloaded tracks; the screen selects the same one.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as -1, which matches no case in setSound, so the result is ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // Stays ERROR for a null item, a false setSound or any caught exception.
        String action = ACTION_ERROR;
        try {
            if (item != null && setSound(item, folder, type)) action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set " + (item != null ? item.uri : null) + " as sound type " + type, e);
        }
        Intent result = new Intent(action);
        // With a category on the intent, only receivers whose IntentFilter lists CATEGORY_DEFAULT
        // match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * False when the type is unknown, the track has no audio here (a remote track that is not
     * downloaded) or MediaStore does not take the copy.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Each RingtoneManager type maps to its public directory. Any other value, including -1,
        // returns false before any stream is opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        InputStream in;
        // Assets are read from folder plus "/" plus the item's uri; for example, folder "samples"
        // and uri "a.mp3" open "samples/a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            // A null cache or a track not in it means there is no local audio.
            if (cache == null || !cache.isCached(item.uri)) return false;
            in = new FileInputStream(cache.getFilePath(item.uri));
        }
        String name = AudioItem.normalizeName(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        // The extension is the text after the last '.', lowercased; for example, "Song.MP3" gives
        // "mp3" and "audio/mpeg". With no '.', lastIndexOf is -1 and the whole name is looked up.
        // An unknown extension gives a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        // Exactly one of the three role flags is true: the one matching the type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore makes the file in the public directory itself and refuses a given
                // path; the audio is written through the new entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(contentUri, values);
                // A refused entry returns false, and the finally below still closes the input.
                if (uri == null) return false;
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs returns false when the directory already exists, so its result is not
                // used; a directory that is really missing makes the FileOutputStream throw.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // MediaStore keeps one entry a path, so the entry of an earlier copy goes first.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{file.getAbsolutePath()});
                uri = resolver.insert(contentUri, values);
                if (uri == null) return false;
            }
        } finally {
            // Closes the input on every exit from the try, including the early returns and a
            // failed copy.
            in.close();
        }
        // Writes the default for the type; an exception here reaches the catch in onHandleIntent
        // and gives ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The system ignores, without an error, a uri whose type it cannot tell as audio.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Only the count bytes just read are written, so a short last read adds no stale
            // buffer bytes. The input is left open for the caller to close.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}
