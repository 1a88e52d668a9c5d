/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, folder and
 * sound type from the extras, opens the audio, copies it into a new media store row, makes that
 * row the default for the type, and reports success or the error message through a local
 * broadcast. Any IOException or runtime failure on the way ends in the ERROR broadcast rather than
 * a crash.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm. The type is one of
 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, which is what the screen
 * sends. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * All extra names and broadcast actions start with this prefix, as in PREFIX + "RINGTONE_SET".
	 */
	private static final String PREFIX= "com.bratevio.LaguUpindanIpinTerbaru.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item= intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder= intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without a type extra the track becomes the ringtone.
		int type= intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		Intent result;
		// The input stream stays open until addSound has copied it, then closes with the try.
		try(InputStream in= openAudio(item, folder)) {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, addSound(in, item, type));
			result= new Intent(PREFIX + "RINGTONE_SET");
		} catch(IOException | RuntimeException e) {
			result= new Intent(PREFIX + "ERROR");
			// getMessage may be null, and then the extra holds null.
			result.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.ERROR_MESSAGE", e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * An asset is read from the playlist's folder, a remote file from its downloaded copy.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		// Example: the uri "song.mp3" in the folder "music" opens the asset "music/song.mp3"; an
		// empty folder opens "song.mp3".
		if(item.isAsset())
			return getAssets().open(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		AudioCacheMap map= AudioCacheService.findMap("audio_cache.dat");
		// A remote track that was never downloaded fails with the not-downloaded message, which
		// the ERROR broadcast carries.
		if(map == null || !map.isCached(item.uri))
			throw new FileNotFoundException(getString(R.string.track_not_downloaded));
		return new FileInputStream(map.getPath(item.uri));
	}

	/**
	 * Stores the audio in the public folder of the sound type, under the name of the track's file,
	 * as a media store row of that kind of sound. From API 29 the media store places the file in
	 * the folder it is given and the audio is written through it; before, the file is copied there
	 * and its path given, replacing the row of an earlier copy, as a path has one row.
	 */
	private Uri addSound(InputStream in, AudioItem item, int type) throws IOException {
		// Any type other than ringtone or notification goes in the alarms folder.
		String directory= Environment.DIRECTORY_ALARMS;
		if(type == RingtoneManager.TYPE_RINGTONE)
			directory= Environment.DIRECTORY_RINGTONES;
		else if(type == RingtoneManager.TYPE_NOTIFICATION)
			directory= Environment.DIRECTORY_NOTIFICATIONS;
		String name= Uri.parse(item.uri).getLastPathSegment();

		ContentValues values= new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// For each of the three standard types exactly one of these flags is true, and music is
		// always false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri table= MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri;
		OutputStream out;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri= getContentResolver().insert(table, values);
			// The row is inserted before the audio is written, and the stream writes into the file
			// that the media store made.
			out= getContentResolver().openOutputStream(uri);
		} else {
			File dir= Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file= new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// Deleting any row already on this path lets the insert below make a fresh row for the
			// same file.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			uri= getContentResolver().insert(table, values);
			out= new FileOutputStream(file);
		}

		// Closing the output here finishes the file before its uri is made the default.
		try(OutputStream output= out) {
			byte[] buffer= new byte[8192];
			int n;
			while((n= in.read(buffer)) > 0)
				output.write(buffer, 0, n);
		}
		return uri;
	}
}
