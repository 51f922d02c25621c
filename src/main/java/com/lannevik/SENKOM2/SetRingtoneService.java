package com.lannevik.SENKOM2;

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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound: adds it to the
 * MediaStore, copies its audio (an asset of the playlist's folder, or the file at its URL) into
 * the shared folder of that type and sets it with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR
 * when any step fails.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.lannevik.SENKOM2.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.lannevik.SENKOM2.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_TYPE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action = "com.lannevik.SENKOM2.SetRingtoneService.RINGTONE_SET";

		try {
			String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
							: Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse(item.getUri()).getLastPathSegment();
			InputStream in;

			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0
						? folder + "/" + item.getUri() : item.getUri());
			} else {
				in = new URL(item.getUri()).openStream();
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri ringtone;
			OutputStream out;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The MediaStore makes the file in the shared folder and hands out its stream.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				ringtone = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(ringtone);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				String path = new File(dir, name).getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);

				// A copy set before is replaced, so the MediaStore holds one row for the file.
				Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
				getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
						new String[] { path });
				ringtone = getContentResolver().insert(table, values);
				out = new FileOutputStream(path);
			}

			byte[] buffer = new byte[8192];
			int count;

			try {
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
		} catch (Exception e) {
			action = "com.lannevik.SENKOM2.SetRingtoneService.ERROR";
		}

		sendBroadcast(new Intent(action));
	}
}
