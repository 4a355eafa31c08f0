/*
 * Delivers each request on the IntentService worker thread. onHandleIntent reads the track, folder
 * and type extras and opens an input stream on the track. addToMediaStore picks the shared folder
 * for the type, writes the bytes there through copy, and returns the new MediaStore entry. That
 * entry becomes the default sound for the type. A single local broadcast reports the outcome at
 * the end of every request.
 */
package com.mivorio.dev513556.app473897;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a bundled asset in
 * the playlist's folder, or a downloaded file) to the shared media folder for that type, adds it to
 * the MediaStore and sets it with RingtoneManager. Reports RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.mivorio.dev513556.app473897.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.mivorio.dev513556.app473897.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.dev513556.app473897.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as ERROR, so a null item, an item without a uri, or any exception still
		// broadcasts ERROR; it becomes RINGTONE_SET only once the default has been set.
		String action = ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			if (item != null && item.hasUri()) {
				// With no type extra, the track becomes the phone ringtone.
				int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				String folder = intent.getStringExtra(AUDIO_FOLDER);
				InputStream in;
				// Assets are opened as folder + "/" + uri when the folder is non-empty, e.g.
				// "playlist_0" and "a.mp3" give "playlist_0/a.mp3", otherwise as the bare uri; any
				// other uri is read as a file path.
				if (item.isAsset()) {
					in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
				} else {
					in = new FileInputStream(item.uri);
				}
				try {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(in, item, type));
					action = RINGTONE_SET;
				} finally {
					in.close();
				}
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// Sent on every path through LocalBroadcastManager, so only receivers inside this app hear
		// it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/**
	 * Copies the track into the shared folder for the type (Ringtones, Notifications or Alarms)
	 * and returns its MediaStore entry.
	 */
	private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
		String directory;
		// Any type other than notification or alarm, TYPE_RINGTONE included, goes to the Ringtones
		// folder.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}
		String name = new File(item.uri).getName();
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// When MimeTypeMap does not know the extension, the type is built from it, e.g. "tone.xyz"
		// gives "audio/xyz".
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
		// Exactly one of the three flags is true for a known type, matching the folder chosen
		// above; music is always false.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Scoped storage: the MediaStore places the file and hands out a stream to fill.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("MediaStore refused " + name);
			}
			copy(in, resolver.openOutputStream(uri));
		} else {
			// Before Q the file is written directly into the public folder, then registered by its
			// absolute path; a file of the same name is overwritten.
			File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
				throw new IOException("Cannot create " + target.getParent());
			}
			copy(in, new FileOutputStream(target));
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			if (uri == null) {
				throw new IOException("MediaStore refused " + target);
			}
		}
		return uri;
	}

	/**
	 * Closes the output even when a read or write fails; the caller owns and closes the input.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
