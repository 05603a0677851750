/*
 * Reacts to this app's download-complete broadcast by unpacking downloaded .zip or .rar archives.
 * onReceive looks up the finished download's row through DownloadContract. It goes on only when
 * that row names this app's package and an archive path, and then starts a thread that calls
 * extractTxtFiles. That method writes each .txt entry beside the archive and announces it to the
 * media scanner through scanMediaFile, while isInsideFolder drops entries that would land outside
 * the archive's folder. The download row is then pointed at the first extracted text file and the
 * archive is deleted.
 */
package com.elvator.book;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.download.DownloadContract;
import com.github.junrar.Archive;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

public class OneShotAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// A null context or intent ends handling quietly; any other action is ignored below.
		if (context == null || intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if ("com.elvator.action.DOWNLOAD_COMPLETE".equals(action)) //下载完成消息
		{
			// -1 is the default when the extra is absent, so it doubles as the "no id" marker.
			long downloadId = intent.getLongExtra("extra_download_id", -1L);
			if(downloadId == -1L)
			{
				return;
			}
			final Uri downloadUri = Uri
					.withAppendedPath(DownloadContract.allDownloadsUri, String.valueOf(downloadId));
			ContentResolver cr = context.getContentResolver(); 
			// The projection order fixes the column indexes read below: 0 is the file path, 1 the
			// package that requested the download.
			Cursor cursor = cr.query(downloadUri, new String[] {MediaStore.MediaColumns.DATA, "notificationpackage", "uri"}, null, null, null);
			// An empty result means the id has no row; the cursor is closed on both exits.
			if(cursor == null || !cursor.moveToFirst())
			{
				if(cursor != null)
				{
					cursor.close();
				}
				return;
			}
			final String filePath = cursor.getString(0);
			String packageName = cursor.getString(1);
			cursor.close();
			// The download provider is shared, so only rows whose notification package is this
			// app's are processed.
			if(!context.getPackageName().equals(packageName))
			{
				return;
			}
			if(filePath == null || !(filePath.endsWith(".zip") || filePath.endsWith(".rar")))
			{
				return;
			}
			// Extraction and the provider update run on a new thread so onReceive returns without
			// waiting on archive I/O.
			Thread myThread = new Thread()
			{
				@Override
				public void run()
				{
					final File file = new File(filePath);
					List<File> extractedFiles = extractTxtFiles(context, file);
					if(extractedFiles != null && !extractedFiles.isEmpty())
					{
						// Only the first extracted file becomes the download's data path; with
						// several .txt entries the others stay on disk but are not recorded in the
						// row.
						final File extractedFile = extractedFiles.get(0);
						ContentValues contentValues = new ContentValues();
						contentValues.put(MediaStore.MediaColumns.DATA,
								extractedFile.getAbsolutePath());
						
						ContentResolver cr = context.getContentResolver();
						
						int rows = cr.update(downloadUri, contentValues, null,
								null);
						// The archive is deleted only when exactly one row was updated, so a
						// failed update leaves the original file in place.
						if(rows == 1)
						{
							file.delete();
						}
					}
				}
			};
			myThread.start();
		}
	}

	/**
	 * Returns null when file is not a regular file, otherwise the .txt files written so far; an
	 * exception stops extraction but keeps the files already listed.
	 */
	private List<File> extractTxtFiles(Context context, File file) {
		if (!file.isFile())
			return null;
		List<File> extractedTXT = new ArrayList<File>();
		String name = file.getName();
		if (name.endsWith(".zip")) {
			ZipInputStream is = null;
			OutputStream ous = null;
			try {
				byte[] buf = new byte[2048];
				int readBytes;
				ZipFile zip = new ZipFile(file);
				for (Object entry : zip.getFileHeaders()) {
					net.lingala.zip4j.model.FileHeader e = (net.lingala.zip4j.model.FileHeader) entry;
					if (e.isDirectory())
						continue;
					// A stream is opened for every non-directory entry, so the previous entry's
					// stream is closed before the next one opens.
					if (is != null) {
						is.close();
					}
					is = zip.getInputStream(e);
					String zFilename = e.getFileName();
					if (zFilename
							.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
						// Entry names may contain folders or "..", so the output path is resolved
						// against the archive's folder and checked before anything is written.
						File of = new File(file.getParent(), zFilename);
						if (!isInsideFolder(file.getAbsoluteFile().getParentFile(), of)) {
							continue;
						}
						ous = new FileOutputStream(of);
						while ((readBytes = is.read(buf)) > 0) {
							ous.write(buf, 0, readBytes);
						}
						ous.flush();
						ous.close();
						extractedTXT.add(of);
						OneShotAlarm.scanMediaFile(context, of);
					}
				}
			} catch (Exception ze) {
				ze.printStackTrace();
			} finally {
				try {
					if(is != null)
					{
						is.close();
					}
					if(ous != null)
					{
						ous.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (name.endsWith(".rar")) {
			Archive rara = null;
			OutputStream ous = null;
			try {
				rara = new Archive(file);
				for (FileHeader fh : rara.getFileHeaders()) {
					// The wide-character name is kept when it holds Chinese characters; otherwise
					// the plain name string is used.
					String zFilename = fh.getFileNameW()
							.trim();
					if (!containsChinese(zFilename)) {
						zFilename = fh.getFileNameString().trim();
					}
					if (fh.isFileHeader()
							&& zFilename.toLowerCase(Locale.ENGLISH)
									.endsWith(".txt")) {
						File of = new File(file.getParent(), zFilename);
						if (!isInsideFolder(file.getAbsoluteFile().getParentFile(), of)) {
							continue;
						}
						ous = new FileOutputStream(of);
						rara.extractFile(fh, ous);
						ous.flush();
						ous.close();
						extractedTXT.add(of);
						OneShotAlarm.scanMediaFile(context, of);
					}
				}
			} catch (Exception re) {
				re.printStackTrace();
			} finally {
				if(ous != null)
				{
					try {
						ous.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (rara != null) {
					try {
						rara.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return extractedTXT;
	}
	
	/**
	 * Compares canonical paths, so links and ".." segments are resolved first. Appending the
	 * separator keeps a sibling with a longer name from matching: for base /sd/books,
	 * /sd/books2/a.txt fails while /sd/books/a.txt passes. A failing getCanonicalPath throws
	 * IOException, which the callers' catch blocks turn into the end of extraction.
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	/**
	 * True when name has at least one character in U+4E00–U+9FA5, the common CJK ideograph range;
	 * the pattern is compiled again on each call.
	 */
	public static boolean containsChinese(String name) {
		String regEx = "[\\u4e00-\\u9fa5]";
		Pattern pat = Pattern.compile(regEx);
		Matcher matcher = pat.matcher(name);
		if (matcher.find()) {
			return true;
		}
		return false;
	}

	/**
	 * Broadcasts a scan request with the file's URI so the system media scanner can index the new
	 * file.
	 */
	public static void scanMediaFile(Context context, File file) {
		Intent intent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri data = Uri.fromFile(file);
		intent.setData(data);
		context.sendBroadcast(intent);
	}
}
