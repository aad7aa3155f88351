/*
 * Work runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the
 * item, folder and sound type extras and passes them to setSound. Any IOException from setSound
 * becomes the error broadcast and message, and success becomes the set broadcast. setSound picks
 * the public folder from the type, copies the source there, replaces any MediaStore row for the
 * copy's path, inserts a new row and makes it the default for the type. The toast is posted to the
 * main looper so it is shown from the main thread.
 */
package com.mivorio.dev375438.app350786;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound. It copies the asset
 * AUDIO_FOLDER/uri, or the cached file of a remote track, into the matching public folder, enters
 * the copy into the MediaStore with the matching flag and sets it as the default for
 * RINGTONE_TYPE. It broadcasts RINGTONE_SET, or ERROR with REASON, and shows the outcome in a
 * toast, because the screens' receivers do nothing.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name given to IntentService names its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev375438.app350786.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE. Any value other than notification or alarm
        // also lands in the ringtones folder.
        int type = intent.getIntExtra("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // Both are set in each branch, so they are definitely assigned after the try.
        Intent broadcast;
        int message;
        try {
            // Only IOException is turned into the ERROR broadcast, with REASON set to
            // e.toString().
            setSound(item, folder, type);
            broadcast = new Intent("com.mivorio.dev375438.app350786.SetRingtoneService.RINGTONE_SET");
            message = R.string.ringtone_set;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent("com.mivorio.dev375438.app350786.SetRingtoneService.ERROR");
            broadcast.putExtra("com.mivorio.dev375438.app350786.SetRingtoneService.REASON", e.toString());
            message = R.string.unable_to_set_ringtone;
        }
        // The broadcast goes out before the toast is queued, and only to receivers registered with
        // LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        showToast(message);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directoryType;
        // For example TYPE_ALARM maps to DIRECTORY_ALARMS and TYPE_NOTIFICATION to
        // DIRECTORY_NOTIFICATIONS.
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            directoryType = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directoryType = Environment.DIRECTORY_ALARMS;
        else
            directoryType = Environment.DIRECTORY_RINGTONES;

        // The source is opened first, so a missing file leaves no copy behind.
        InputStream in = item.isAsset()
                ? getAssets().open(folder + "/" + item.uri)
                : new FileInputStream(AudioCacheMap.getCacheFile(item.uri));
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // The result of mkdirs is not checked. If the folder still does not exist,
        // FileOutputStream throws FileNotFoundException, which is an IOException and so takes the
        // error path.
        directory.mkdirs();
        // Folder "sounds" and uri "a/bell.mp3" give "sounds_bell.mp3". Setting the same track
        // again overwrites the same file.
        File file = new File(directory, folder + "_" + new File(item.uri).getName());
        // Declaring the already opened stream as a resource closes it even when the output file
        // cannot be opened or the copy fails.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The type is guessed from the file name's extension and may be null when the extension is
        // unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // Both streams are closed by now, so the length is that of the finished copy.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For the three known types exactly one of these flags is true. For any other type all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The row of an earlier copy of the same file is replaced.
        ContentResolver resolver = getContentResolver();
        // Deleting by path first keeps a second copy of the same track from leaving two rows for
        // one file.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // A null row URI is turned into an IOException, so the caller reports ERROR instead of
        // setting a default.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IOException("The media store did not take " + path);

        // The inserted row's content URI becomes the default sound for the requested type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private void showToast(final int message) {
        // A Handler bound to the main looper runs the Runnable on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
