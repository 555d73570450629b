/*
 * Extracts the audio of a media file with ffmpeg on a background thread, either to MP3 at a given
 * bitrate or, when no bitrate value is given, to a .aac file, and reports progress in a
 * notification and to the context. The constructor stores the metadata and starts the job at once,
 * so the context must implement MP3ConvertProgress. ffmpeg's output lines reach ShellDummy, which
 * parses duration and time stamps into progress and, outside MP3 mode, the stream description into
 * a file suffix. On success that suffix renames the output, a broadcast carries the final path,
 * and MP3 output gets ID3 tags. The converting flag in Singleton is set before the job and cleared
 * when it completes, is skipped because the output exists, or cannot start.
 */
package com.fenteno.helpmp3;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.fenteno.anyac.R;
import com.fenteno.anyvideoconverter.AudioMetaData;
import com.fenteno.anyvideoconverter.SavedAudio;
import com.fenteno.crk.FFmpegHandler;
import com.fenteno.crk.ShellUtils;
import com.fenteno.utils.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class ExtractMP3 {
	/**
	 * Called with the elapsed and total time in whole seconds, only once a total duration has been
	 * parsed.
	 */
	public interface MP3ConvertProgress {
		public void progress(int current,int Total);
	}
	private String ogg = "OGG Vorbis", aac = "AAC (Advanced Audio Codec)",
			mp3 = "MP3 (low quality)";
	private Context context;
	private File f;
	private String vfilename;
	private NotificationManager aNotificationManager;
	private NotificationCompat.Builder aBuilder;
	private boolean extrTypeIsMp3Conv;
	/**
	 * Both are whole seconds from getTotSeconds; totSeconds stays 0 until a Duration line is seen,
	 * and while it is 0 no progress is reported.
	 */
	private int totSeconds,currentTime;
	private MP3ConvertProgress progress;

	private String audioTitle;
	private String audioAlbum;
	private String audioArtist;
	private String audioYear;
	private String audioGenre;
	/**
	 * Cover image bytes for the ID3 tag; when null the picture list is left unset.
	 */
	private byte[] artwrkByte;

	public ExtractMP3(Context context, File fileToConvert, String bitrateType,
			String bitrateValue, String title, AudioMetaData maData) {
		this.context = context;
		f = fileToConvert;
		fTitle = title;
		if (maData != null) {
			initMetaData(maData);
		}
		// The context must implement MP3ConvertProgress, or this cast throws ClassCastException
		// before the flag is set or any job starts.
		progress = (MP3ConvertProgress)context;
		// Cleared again when the job completes or does not start.
		Singleton.getInstance().enableMediaConverting();
		// Runs after the fields above are set, because the worker thread that it starts reads them.
		ffmpegJob(context, fileToConvert, bitrateType, bitrateValue);
	}

	protected File audioFile;
	protected String basename;
	private boolean isFfmpegRunning = false;

	/**
	 * Reads a whole file into one array and closes it in the finally block even when the size
	 * check or the read throws.
	 */
	public static byte[] readFile(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			long longlength = f.length();
			int length = (int) longlength;
			// The int cast keeps the value only below 2^31 bytes; a 3 GB length casts to a
			// different int and is rejected.
			if (length != longlength)
				throw new IOException("File size >= 2 GB");
			byte[] data = new byte[length];
			f.readFully(data);
			return data;
		} finally {
			f.close();
		}
	}

	/**
	 * Copies only non-null values, so unset ones stay null; a missing title falls back to the
	 * constructor's title, which is why fTitle is assigned before this call.
	 */
	private void initMetaData(AudioMetaData maData) {
		if (maData.getAudioTitle() != null) {
			audioTitle = maData.getAudioTitle();
		} else {
			audioTitle = fTitle;
		}
		if (maData.getAudioAlbum() != null) {
			audioAlbum = maData.getAudioAlbum();
		}
		if (maData.getAudioArtist() != null) {
			audioArtist = maData.getAudioArtist();
		}
		if (maData.getAudioGenre() != null) {
			audioGenre = maData.getAudioGenre();
		}
		if (maData.getAudioYear() != null) {
			audioYear = maData.getAudioYear();
		}
		if (maData.getBytArray() != null) {
			artwrkByte = maData.getBytArray();
		}
	}

	/**
	 * Derives the output name and, when no file of that name exists next to the source, starts a
	 * worker that posts the ongoing notification, picks the real output path and runs ffmpeg with
	 * ShellDummy as the callback; it returns before the conversion ends.
	 */
	public void ffmpegJob(Context context, File fileToConvert,
			String bitrateType, String bitrateValue) {
		isFfmpegRunning = true;
		vfilename = fileToConvert.getName();
		aBuilder = new NotificationCompat.Builder(context);
		aNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		aBuilder.setSmallIcon(R.drawable.ic_launcher);
		aBuilder.setContentTitle(vfilename);

		{
			String audioFileName = null;
			// Text before the last dot: "my.clip.mp4" gives "my.clip".
			basename = vfilename.replaceFirst("\\.[^.]*$", "");
			// A non-null bitrateValue selects MP3 mode, e.g. "my.clip_CBR-192k.mp3". Otherwise AAC
			// mode uses "my.clip.aac". Only this existence check uses the name next to the source.
			if (bitrateValue != null) {
				extrTypeIsMp3Conv = true;
				audioFileName = basename + "_" + bitrateType + "-"
						+ bitrateValue + ".mp3";
			} else {
				extrTypeIsMp3Conv = false;
				audioFileName = basename + ".aac";
			}
			audioFile = new File(fileToConvert.getParent(), audioFileName);
			if (!audioFile.exists()) {
				final String fileName = audioFileName;

				new Thread(new Runnable() {
					@Override
					public void run() {
						// Stays null if the handler constructor throws, which routes the job to
						// processNotStartedCheck below.
						FFmpegHandler ffmpeg = null;
						try {
							ffmpeg = new FFmpegHandler(context);
							String text = "Converting...";
							aBuilder.setContentTitle(fileName);
							aBuilder.setContentText(text);
							aBuilder.setOngoing(true);
							aBuilder.setSmallIcon(R.drawable.ic_convert);
							// Every notification here uses id 2, so each later post replaces this
							// one.
							aNotificationManager.notify(2 /*
														 * ID of notification
														 */, aBuilder.build());
						} catch (IOException e) {

							e.printStackTrace();
						}
						ShellDummy shell = new ShellDummy();
						try {
							// The real output goes to this folder on external storage, named after
							// the title or, without one, the current time in milliseconds;
							// audioFile is overwritten here and processComplete reads it later.
							File f = new File(Environment
									.getExternalStorageDirectory()
									+ "/fnxApps/vidtomp3/mp3");
							if (!f.exists()) {
								f.mkdirs();
							}
							if (bitrateValue != null) {
								if (fTitle != null) {
									audioFile = new File(f.getAbsolutePath()
											+ "/" + fTitle + ".mp3");
								} else {

									audioFile = new File(f.getAbsolutePath()
											+ "/" + System.currentTimeMillis()
											+ ".mp3");
								}

							} else {

								if (fTitle != null) {
									audioFile = new File(f.getAbsolutePath()
											+ "/" + fTitle + ".aac");
								} else {

									audioFile = new File(f.getAbsolutePath()
											+ "/" + System.currentTimeMillis()
											+ ".aac");
								}

							}
							if (ffmpeg != null) {
								ffmpeg.extractAudio(fileToConvert, audioFile,
										bitrateType, bitrateValue, shell);
							} else {
								// Without its handler ffmpeg cannot start.
								shell.processNotStartedCheck(false);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();

			} else {
				// The output already exists, so no thread starts and no callback will clear the
				// flags; they are cleared here instead.
				isFfmpegRunning = false;
				Singleton.getInstance().disableMediaConverting();
			}
		}
	}

	/**
	 * A Duration line sets the total and a time= line the position; a line with neither leaves
	 * both values as they were but still reposts the notification once a total is known.
	 */
	private void getAudioJobProgress(String shellLine) {

		Pattern p1 = Pattern.compile("Duration: (..):(..):(..)\\.(..)");
		Matcher m1 = p1.matcher(shellLine);
		if (m1.find()) { // m.find() finds the next match
			totSeconds = getTotSeconds(m1);
		}
		Pattern p2 = Pattern.compile("time=(..):(..):(..)\\.(..)");
		Matcher m2 = p2.matcher(shellLine);
		if (m2.find()) {
			currentTime = getTotSeconds(m2);
		}
		if (totSeconds != 0) {
			aBuilder.setProgress(totSeconds, currentTime, false);
			aNotificationManager.notify(2 /* ID of notification */,
					aBuilder.build());
			progress.progress(currentTime, totSeconds);
		}
	}

	/**
	 * Groups are hours, minutes, seconds and hundredths: 01:02:03.75 gives 3600 + 120 + 3 = 3723,
	 * then 3724 because 75 > 50; exactly .50 rounds down.
	 */
	@SuppressLint("NewApi")
	private int getTotSeconds(Matcher m) {
		int h, m1, s, f;
		h = Integer.parseInt(m.group(1));
		m1 = Integer.parseInt(m.group(2));
		s = Integer.parseInt(m.group(3));
		f = Integer.parseInt(m.group(4));
		long hToSec = TimeUnit.HOURS.toSeconds(h);
		long mToSec = TimeUnit.MINUTES.toSeconds(m1);
		int tot = (int) (hToSec + mToSec + s);
		if (f > 50) {
			tot = tot + 1;
		}
		return tot;
	}

	/**
	 * While it stays ".audio", addSuffixToAudioFile leaves the file name unchanged.
	 */
	private String aSuffix = ".audio";
	private String fTitle;

	/**
	 * Builds the suffix from a stream line: "#0:0: Audio: vorbis, 44100 Hz, stereo, 160 kb/s"
	 * gives group 1 "vorbis", group 2 "stereo" and group 3 ", 160 kb", so the suffix becomes
	 * "_stereo_160k.ogg".
	 */
	private void findAudioSuffix(String shellLine) {

		String oggBr;
		String groupTwo;
		Pattern p2 = Pattern
				.compile("#0:0.*: Audio: (.+), .+?(mono|stereo .default.|stereo)(, .+ kb|)");
		Matcher m2 = p2.matcher(shellLine);
		if (m2.find()) {
			// Only the non-MP3 mode builds a suffix, and each matching line overwrites the one
			// before.
			if (!extrTypeIsMp3Conv) {
				// The two dots in the pattern accept the brackets of "stereo (default)"; only in
				// that case is a bitrate appended, 192k when the video name contains "hd",
				// otherwise 128k.
				if (m2.group(2).equals("stereo (default)")) {
					if (vfilename.contains("hd")) {
						oggBr = "192k";
					} else {
						oggBr = "128k";
					}
					groupTwo = "stereo";
				} else {
					oggBr = "";
					groupTwo = m2.group(2);
				}

				aSuffix = "_"
						+ groupTwo
						+ "_"
						+ m2.group(3).replace(", ", "").replace(" kb", "k")
								+ oggBr
						+ "."
						+ m2.group(1).replaceFirst(" (.*/.*)", "")
								.replace("vorbis", "ogg");
			}
		}
	}

	/**
	 * Renames the finished file in its own folder to base name plus suffix, e.g. "my.clip" +
	 * "_stereo_160k.ogg"; the original file comes back in MP3 mode, when it no longer exists, when
	 * no suffix was found or when the rename fails.
	 */
	public File addSuffixToAudioFile(String aBaseName, File extractedAudioFile) {
		File suffixAudioFile = extractedAudioFile;
		if (!extrTypeIsMp3Conv) {
			if (extractedAudioFile.exists()) {
				if (!aSuffix.equals(".audio")) {
					String newName = aBaseName + aSuffix;
					suffixAudioFile = new File(extractedAudioFile.getParent(), newName);
					if (extractedAudioFile.renameTo(suffixAudioFile)) {
						return suffixAudioFile;
					}
				}
			}
		}
		return extractedAudioFile;
	}

	/**
	 * Reads the existing tags and writes new ones into the same file; if reading gives null
	 * nothing is written. Null or empty artist, album and title get defaults, the title falling
	 * back to the source base name, and because the parameters shadow the fields these defaults
	 * are not stored.
	 */
	public void addId3Tags(File src, String audioArtist, String audioAlbum,
			String audioTitle, String audioGenre, String audioYear)
			throws IOException, ID3WriteException {

		MusicMetadataSet src_set;
		src_set = new MyID3().read(src);
		if (src_set != null) {

			MusicMetadata meta = new MusicMetadata("fenteNo");
			Vector<ImageData> fileList = new Vector<ImageData>();
			if (artwrkByte != null) {
				ImageData mID = new ImageData(artwrkByte, "", "", 3);

				fileList.add(mID);
				meta.setPictureList(fileList);
			}
			if (audioArtist == null || audioArtist.isEmpty()) {
				audioArtist = "MyAudio";
			}
			if (audioAlbum == null || audioAlbum.isEmpty()) {
				audioAlbum = "fenteNo";
			}
			if (audioTitle == null || audioTitle.isEmpty()) {
				audioTitle = basename;
			}

			meta.setArtist(audioArtist);
			meta.setAlbum(audioAlbum);
			meta.setSongTitle(audioTitle);
			if (audioGenre != null) {
				meta.setGenre(audioGenre);
			}
			if (audioYear != null) {
				meta.setYear(audioYear);
			}
			new MyID3().update(src, src_set, meta);
		}
	}
	/**
	 * Receives ffmpeg's callbacks for one job: each output line goes to both parsers, and
	 * completion or a failed start clears the shared flags.
	 */
	private class ShellDummy implements ShellUtils.ShellCallback {
		@Override
		public void shellOut(String msg) {
			findAudioSuffix(msg);
			getAudioJobProgress(msg);
		}

		@Override
		public void processComplete(int exitValue) {
			String text = null;
			Intent audioIntent = new Intent(context, SavedAudio.class);
			audioIntent.setAction(Intent.ACTION_VIEW);
			audioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// On a nonzero exit there is no rename, toast or broadcast; the notification keeps its
			// earlier title and text and only loses its bar and gets the done icon.
			if (exitValue == 0) {
				if (!extrTypeIsMp3Conv) {

					text = "Completed";
				} else {

					text = "Completed";
				}
				// Renamed before the notification title and the broadcast are set, so both carry
				// the final name.
				audioFile = addSuffixToAudioFile(basename, audioFile);
				final String toast = text;
				// Shown by the main thread, since this worker thread has no looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
					}
				});
				aBuilder.setContentTitle(audioFile.getName());
				aBuilder.setContentText("Done");
				aBuilder.setOngoing(false);
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, audioIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				aBuilder.setContentIntent(contentIntent);
				aBuilder.setAutoCancel(true);
				// Receivers of the "OnComplete" action get the final absolute path in the
				// "Audfile" extra.
				Intent intent = new Intent("OnComplete");
				intent.putExtra("Audfile", audioFile.getAbsolutePath());
				context.sendBroadcast(intent);
			}
			aBuilder.setProgress(0, 0, false);
			aBuilder.setSmallIcon(R.drawable.ic_done);
			// Cancelled and then posted again so the finished notification replaces the ongoing
			// one under the same id.
			aNotificationManager.cancel(2);
			aNotificationManager.notify(2 /* ID of notification */,
					aBuilder.build());
			isFfmpegRunning = false;
			Singleton.getInstance().disableMediaConverting();
			// Tags are written only in MP3 mode, after the flags are cleared and the broadcast is
			// sent; failures are only logged.
			try {
				if (extrTypeIsMp3Conv) {
					addId3Tags(audioFile, audioArtist, audioAlbum, audioTitle,
							audioGenre, audioYear);
				}
			} catch (ID3WriteException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}

		@Override
		public void processNotStartedCheck(boolean started) {

			// When reached because the handler failed, the worker's notification update was
			// skipped, so this posts the one with the file name and icon set in ffmpegJob.
			aNotificationManager.notify(2 /* ID of notification */,
					aBuilder.build());
			// No job runs, so both flags are reset.
			isFfmpegRunning = false;
			Singleton.getInstance().disableMediaConverting();
		}
	}
}
