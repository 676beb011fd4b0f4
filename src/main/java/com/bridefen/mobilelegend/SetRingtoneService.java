package com.bridefen.mobilelegend;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and sets it as the default sound of that type
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Sets the track in the intent as ringtone (1), notification (2) or alarm (4) sound, and
     * broadcasts RINGTONE_SET or ERROR
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem AUDIO_ITEM = intent.getParcelableExtra("com.bridefen.mobilelegend.SetRingtoneService.AUDIO_ITEM");
        final String FOLDER = intent.getStringExtra("com.bridefen.mobilelegend.SetRingtoneService.AUDIO_FOLDER");
        final int TYPE = intent.getIntExtra("com.bridefen.mobilelegend.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.bridefen.mobilelegend.SetRingtoneService.ERROR";

        try {
            final String FOLDER_NAME = (TYPE == RingtoneManager.TYPE_NOTIFICATION)
                    ? Environment.DIRECTORY_NOTIFICATIONS
                    : (TYPE == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            final String NAME = Uri.parse(AUDIO_ITEM.url).getLastPathSegment();
            // Opened first, so a track that can't be read leaves no MediaStore entry behind
            final InputStream AUDIO = openAudio(AUDIO_ITEM, FOLDER);
            final ContentValues VALUES = new ContentValues();
            final Uri URI;

            VALUES.put(MediaStore.MediaColumns.TITLE, AUDIO_ITEM.title);
            VALUES.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(NAME)));
            VALUES.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, TYPE == RingtoneManager.TYPE_RINGTONE);
            VALUES.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, TYPE == RingtoneManager.TYPE_NOTIFICATION);
            VALUES.put(MediaStore.Audio.AudioColumns.IS_ALARM, TYPE == RingtoneManager.TYPE_ALARM);
            VALUES.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the MediaStore takes no DATA path: it places the file in the
                // public folder named by RELATIVE_PATH, and the audio is written through the entry.
                VALUES.put(MediaStore.MediaColumns.DISPLAY_NAME, NAME);
                VALUES.put(MediaStore.MediaColumns.RELATIVE_PATH, FOLDER_NAME);
                URI = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, VALUES);

                if (URI != null) {
                    copy(AUDIO, getContentResolver().openOutputStream(URI));
                }
            } else {
                final File DIRECTORY = Environment.getExternalStoragePublicDirectory(FOLDER_NAME);
                final File FILE = new File(DIRECTORY, NAME);

                DIRECTORY.mkdirs();
                copy(AUDIO, new FileOutputStream(FILE));
                VALUES.put(MediaStore.MediaColumns.DATA, FILE.getAbsolutePath());
                URI = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(FILE.getAbsolutePath()), VALUES);
            }

            if (URI != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, TYPE, URI);
                action = "com.bridefen.mobilelegend.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Intent BROADCAST = new Intent(action);

        BROADCAST.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(BROADCAST);
    }

    /**
     * Opens the track's audio: an asset (under the folder when set), the downloaded copy from the
     * shared audio cache, or else the remote file
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(((folder != null) && (folder.length() > 0))
                    ? folder + "/" + item.url : item.url);
        }

        final AudioCacheMap CACHE = AudioCacheService.getCache("audio_cache.dat");

        if ((CACHE != null) && CACHE.isDownloaded(item.url)) {
            return new FileInputStream(CACHE.getFilePath(item.url));
        }

        return new URL(item.url).openStream();
    }

    /**
     * Copies one stream into another and closes both
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] BUFFER = new byte[8192];
            int count;

            while ((count = in.read(BUFFER)) != -1) {
                out.write(BUFFER, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
