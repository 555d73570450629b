package com.fenteno.crk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started once by MainActivity after it copied the assets into the external files dir. It installs
 * the copied "ffmpeg" as an executable in the app's files dir, where FFmpegHandler runs it, then
 * stops itself.
 */
public class SetupFFmpeg extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		File source = new File(getExternalFilesDir(null), FFmpegHandler.BINARY);
		File installed = new File(getFilesDir(), FFmpegHandler.BINARY);
		try {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(installed);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			installed.setExecutable(true);
		} catch (IOException e) {
			Log.e("SetupFFmpeg", "Failed to install ffmpeg.", e);
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
