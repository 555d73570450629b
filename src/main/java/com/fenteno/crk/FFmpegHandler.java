package com.fenteno.crk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the ffmpeg binary that SetupFFmpeg installed in the app's files dir, and hands its output
 * lines and exit code to a ShellCallback.
 */
public class FFmpegHandler {
	static final String BINARY = "ffmpeg";
	private final File ffmpeg;

	public FFmpegHandler(Context context) throws IOException {
		ffmpeg = new File(context.getFilesDir(), BINARY).getCanonicalFile();
	}

	/**
	 * With a bitrateValue the audio is encoded as MP3 at that bitrate, constant for "CBR" and
	 * averaging it for "VBR"; without one the audio stream is copied as it is (AAC).
	 */
	public void extractAudio(File in, File out, String bitrateType, String bitrateValue,
			ShellUtils.ShellCallback callback) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(ffmpeg.getAbsolutePath());
		cmd.add("-y");
		cmd.add("-i");
		cmd.add(in.getAbsolutePath());
		cmd.add("-vn");
		cmd.add("-acodec");
		if (bitrateValue != null) {
			cmd.add("libmp3lame");
			if ("VBR".equals(bitrateType)) {
				cmd.add("-abr");
				cmd.add("1");
			}
			cmd.add("-b:a");
			cmd.add(bitrateValue);
		} else {
			cmd.add("copy");
		}
		cmd.add(out.getAbsolutePath());

		Process process;
		try {
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		} catch (IOException e) {
			callback.processNotStartedCheck(false);
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			callback.shellOut(line);
		}
		reader.close();
		callback.processComplete(process.waitFor());
	}
}
