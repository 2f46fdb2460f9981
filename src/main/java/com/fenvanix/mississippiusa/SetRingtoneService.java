/*
 * Handles each request on the IntentService worker thread. It reads the track, the asset folder
 * and the sound type from the intent's extras, then inserts a media-store row for an MP3 in the
 * shared directory of that type. It streams the audio into that row's file, from the app's assets
 * for asset items or from the item's URL otherwise, and then makes the row the default sound.
 * Either outcome ends in finish, which broadcasts RINGTONE_SET or ERROR locally and shows a toast.
 */
package com.fenvanix.mississippiusa;

import android.app.IntentService;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio to the
 * device's shared folder of that kind, adds it to the media store and sets it as the default.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extra names and broadcast actions all start with this prefix, and the tests build them the
	 * same way.
	 */
	private static final String PREFIX = "com.fenvanix.mississippiusa.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type falls back to ringtone, and any value other than alarm or notification
		// also gets the ringtone label and folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String kind = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
			: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		try
		{
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// Strips any query or fragment before the last path segment becomes the display name,
			// e.g. .../files/wake.mp3?seconds=1 gives wake.mp3.
			String name = item.uri.replaceAll("[?#].*$", "");
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name.substring(name.lastIndexOf('/') + 1));
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null row means there is no file to write into, so it is turned into an IOException
			// and reported through the ERROR broadcast.
			if (uri == null)
			{
				throw new IOException("The media store did not take " + name);
			}
			// The media store's new file in the shared folder of that kind receives the audio.
			try (InputStream in = item.isAsset()
				? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
				: new URL(item.uri).openStream(); OutputStream out = getContentResolver().openOutputStream(uri))
			{
				byte[] buffer = new byte[16384];
				// Copies in 16 KB chunks until read reports end of stream; both streams close when
				// the try block exits, before the default is changed.
				for (int n; (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			finish("RINGTONE_SET", getString(R.string.ringtone_set, item.title, kind));
		}
		catch (IOException | RuntimeException e)
		{
			// Catching RuntimeException too means a missing AUDIO_ITEM extra (a null item) still
			// ends in the ERROR broadcast with the exception's message.
			finish("ERROR", getString(R.string.unable_to_set_ringtone, kind, e.getMessage()));
		}
	}

	private void finish(String result, final String message)
	{
		Intent intent = new Intent(PREFIX + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// The toast is posted to the main looper because onHandleIntent runs on the service's
		// worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
