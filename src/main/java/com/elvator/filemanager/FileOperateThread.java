/*
 * Runs one background file job on its own thread: extract a RAR, extract a ZIP, compress files
 * into a ZIP, or delete files. The constructor that is used fixes the job type. Each job first
 * totals its work into totalWork, then adds to doneWork as it goes and posts the percentage to the
 * Handler. cancel clears the volatile running flag, which the loops check between items; a
 * cancelled job sends no completion message. The retry constructor copies an extraction's
 * settings, so the job can be run again with a password after message 5 or 6.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.elvator.common.SpeakManager;
import com.github.maoabc.unrar.RarEntry;
import com.github.maoabc.unrar.RarFile;
import com.github.maoabc.unrar.UnrarCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.exception.ZipException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

// Handler messages: 1 progress, 2 done, 3 error, 5 password needed, 6 wrong password
public class FileOperateThread extends Thread {
	/**
	 * sourceFile and path are used by extraction, targetFile by compression, and files by
	 * compression and deletion.
	 */
	private File sourceFile = null, targetFile = null;
	private String path = null;
	private Collection<File> files = null;
	private Handler handler;
	/**
	 * The unit depends on the job: non-directory entries for extraction, bytes for compression,
	 * and regular files for deletion.
	 */
	private long totalWork = 0, doneWork = 0;
	private int progress = 0;
	/**
	 * volatile because cancel is called from another thread while run reads the flag.
	 */
	private volatile boolean running = true;
	private int operateType;
	private Context context;
	/**
	 * An empty value means no password was given; the extractors then send 5 instead of trying to
	 * extract.
	 */
	private String password = "";//解压密码
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

		// A partial wake lock keeps the CPU running with the screen off; it is released after the
		// switch finishes.
		PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "decompressionThread");
		wakeLock.acquire();
		// 0: extract rar, 1: extract zip, 2: compress, 3: delete
		switch (operateType) {
		case 0:
			extractRar(sourceFile, path);
			break;
		case 1:
			extractZip(sourceFile, path);
			break;
		case 2:
			compressFiles(files, targetFile);
			break;
		case 3:
			deleteFiles(files);
			break;

		default:
			break;
		}
		wakeLock.release();
	}
	
	/**
	 * Copies only the extraction fields (source, path, type, handler, context), so it suits job
	 * types 0 and 1.
	 */
	public FileOperateThread(FileOperateThread old, String password) {
		this(old.sourceFile, old.path, old.operateType, old.handler, old.context);
		this.password = password;
	}

	public FileOperateThread(Collection<File> files, Handler handler, Context context) {
		this.operateType = 3;
		this.files = files;
		this.handler = handler;
		this.context = context;
	}

	public FileOperateThread(File source, String target, int i, Handler handler, Context context) {
		operateType = i;
		this.sourceFile = source;
		this.path = target;
		this.handler = handler;
		this.context = context;
	}

	public FileOperateThread(Collection<File> files, File targetFile, Handler handler, Context context) {
		this.operateType = 2;
		this.files = files;
		this.targetFile = targetFile;
		this.handler = handler;
		this.context = context;
	}

	/**
	 * Counts regular files recursively. Directories add nothing themselves, and a missing path
	 * counts as 0. For example, a folder with two files and an empty subfolder gives 2.
	 */
	private int countFiles(File f) {
		if (!f.exists()) {
			return 0;
		} else if (f.isDirectory()) {
			File[] children = f.listFiles();
			int result = 0;
			if (children != null && children.length != 0) {
				for (File child : children) {
					result += countFiles(child);
				}
			}
			return result;
		} else {
			return 1;
		}
	}
	
	/**
	 * Sums file lengths recursively, in the same way countFiles counts files.
	 */
	private long sizeOf(File f) {
		if (!f.exists()) {
			return 0L;
		} else if (f.isDirectory()) {
			File[] children = f.listFiles();
			long result = 0;
			if (children != null && children.length != 0) {
				for (File child : children) {
					result += sizeOf(child);
				}
			}
			return result;
		} else {
			return f.length();
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks. The separator is appended so that "/a/bc" is not
	 * taken as inside "/a/b". An entry named "../x" under /sd/out resolves to /sd/x and is
	 * rejected.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	@SuppressLint("NewApi")
	private void extractRar(File rarfile, String filePath) {
		List<File> outlist = new ArrayList<File>();
		// filePath must not be empty, because its last character is read here.
		if(filePath.charAt(filePath.length() - 1) != '/' && filePath.charAt(filePath.length() - 1) != '\\')
			filePath += File.separator;
		OutputStream os = null;
		remote.RemoteFileWriter writer = FileSettings.getRemoteFileWriter();
		remote.RemoteDownloadService remoteService = FileSettings.getRemoteFileOps();
		try {
			RarFile rarFile = new RarFile(rarfile.getAbsolutePath());
			// When the archive is encrypted and no password was given, the method returns early;
			// the finally block still runs the media scan.
			if(rarFile.isEncrypted() && TextUtils.isEmpty(password)){//加密
				this.handler.sendEmptyMessage(5);//提示需要密码
				return;
			}
			// The first pass counts only file entries to set the progress denominator; directories
			// are created on demand from each file's parent.
			for (final RarEntry entry : rarFile.getEntries(null)) {
				if(!entry.isDirectory())
					totalWork++;
			}
			
			for (final RarEntry entry : rarFile.getEntries(null)) {
				if(running == false) break;
				if (!entry.isDirectory()) {
					final File file = new File(filePath, entry.getName());
					if (!isInsideDir(new File(filePath), file))
						continue;
					
					File parent = file.getParentFile();
					if(!parent.exists() || !parent.isDirectory())
						FileSettings.mkdirsCompat(context, parent);
					File tmpFile = null;
					// When both remote services are configured, each entry is written to the
					// external cache dir first and then moved into its target folder.
					if(writer != null && remoteService != null) {
						tmpFile = new File(context.getExternalCacheDir(), file.getName());
						os = FileSettings.openOutput(context, tmpFile);
					} else os = FileSettings.openOutput(context, file);
					
					final OutputStream out = os;
					final File fTmp = tmpFile;
					// The library sends data in chunks, and written adds them up until it reaches
					// the entry size. Then the stream is closed and progress is posted. For
					// example, a 10000-byte entry arriving as 4096, 4096 and 1808 bytes finishes
					// on the third chunk.
					rarFile.extract(entry.getName(), new UnrarCallback() {
						private int written = 0;

						@Override
						public void close() throws IOException {
						}

						@Override
						public String needPassword() {
							return password;
						}

						@Override
						public void processData(ByteBuffer bytes, int len) throws IOException {
							byte[] data = new byte[len];
							bytes.get(data);
							out.write(data);
							written += len;
							if (entry.getSize() <= written) {
								out.flush();
								out.close();
								if(fTmp != null) {
									FileSettings.move(context, fTmp, file.getParentFile());
									fTmp.delete();
								} else outlist.add(file);
								
								doneWork++;
								progress = (int) (doneWork * 100 / totalWork);
								Message message = Message.obtain();
								message.what = 1;
								message.arg1 = progress;
								handler.sendMessage(message);
							}
						}
					});
				}
			}
			if(running) handler.sendEmptyMessage(2);
			return;
		} catch (IOException ioe) {
			// When a password was given, an IOException is reported as a wrong password (6).
			// Without one, it is spoken and sent as error 3.
			if(!TextUtils.isEmpty(password))//有解压密码
				this.handler.sendEmptyMessage(6);
			else {
				SpeakManager.getInstance().speakPriorityDefault("解压异常,请检查文件");
				this.handler.sendEmptyMessage(3);
			}
			ioe.printStackTrace();
		} catch (Exception e) {
			FileSettings.showError("解压失败", filePath, e);
			this.handler.sendEmptyMessage(3);
			e.printStackTrace();
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
					// ignore
				}
			// Runs on every exit path, so files extracted before a failure or cancel are still
			// scanned.
			MediaFileScanner.scanFileList(context, outlist);
		}
	}

	/**
	 * Entry names are built by joining parent names with File.separator; the top-level call passes
	 * "", so a root folder "pics" holding "a.jpg" gives the entry "pics/a.jpg". Directories create
	 * no entries of their own, so empty folders do not appear in the archive.
	 */
	private void addToZip(File f, ZipOutputStream zos, String currentPath) throws FileNotFoundException, IOException {
		String fullBranch = currentPath + (currentPath.trim().length() == 0 ? "" : File.separator) + f.getName();
		BufferedInputStream bis = null;
		try {
			if (f.isDirectory()) {
				File[] children = f.listFiles();
				if (children == null) return;
				for (File child : children) {
					if(running == false) break;
					addToZip(child, zos, fullBranch);
				}
				return;
			} else {
				byte[] data = new byte[5 * 1024];
				int temp = 0;
				bis = new BufferedInputStream(new FileInputStream(f), 5 * 1024);
				ZipEntry entry = new ZipEntry(fullBranch);
				zos.putNextEntry(entry);
				while ((temp = bis.read(data)) != -1) {
					zos.write(data, 0, temp);
					doneWork += temp;
					// Progress is posted only when the whole percentage changes. With 1,000,000
					// total bytes and 5120-byte reads, that is about every second read.
					int prev = progress;
					progress = (int) (doneWork * 100 / totalWork);
					if (progress != prev) {
						Message message = Message.obtain();
						message.what = 1;
						message.arg1 = progress;
						handler.sendMessage(message);
					}
				}
				bis.close();
				zos.flush();
				zos.closeEntry();
			}
		} finally {
			if (bis != null)
				bis.close();
		}
	}
	
	/**
	 * Takes effect at the next running check; an entry or file already being written is finished
	 * first.
	 */
	public void cancel(){
		running = false;
	}

	@SuppressLint("NewApi")
	public void extractZip(File zipfile, String filePath) {
		File file = null;
		List<File> outlist = new ArrayList<File>();
		InputStream inputStream = null;
		OutputStream os = null;
		try {
			// Creates the target folder before any entry is written.
			File dir = new File(filePath);// 防止解压之前不存在相应目录；
			FileSettings.mkdirsCompat(context, dir);
			ZipFile zipArchive = new ZipFile(zipfile);
			// zip4j needs the password set before entries are read; a missing password sends 5 and
			// returns.
			if(zipArchive.isEncrypted()){//加密
				if(TextUtils.isEmpty(password)){
					this.handler.sendEmptyMessage(5);
					return;
				}
				else zipArchive.setPassword(password.toCharArray());//设置解压密码
			}
			List<FileHeader> entrys = zipArchive.getFileHeaders();
			// Starts at the header count and drops by one for each directory, so by the end of the
			// loop it equals the number of files.
			totalWork = entrys.size();
			for (Iterator<FileHeader> iter = entrys.iterator(); iter.hasNext();) {
				if (!running) break;
				FileHeader entry = iter.next();
				if (entry.isDirectory()) {
					totalWork--;
					continue;
				}
				String temp = entry.getFileName();
				temp = filePath + File.separator + temp;
				file = new File(temp);
				if (!isInsideDir(dir, file))
					continue;
				inputStream = zipArchive.getInputStream(entry);
				byte[] data = new byte[5 * 1024];
				int len = 0;
				remote.RemoteFileWriter writer = FileSettings.getRemoteFileWriter();
				// With a remote writer, the entry is written through a handle to the path string
				// instead of a local stream.
				if(writer != null) {
					int handle = writer.openFile(temp, false);
					while ((len = inputStream.read(data)) > 0) {
						writer.write(handle, data, 0, len);
					}
					writer.closeFile(handle);
				} else {
					os = FileSettings.openOutput(context, file);
					while ((len = inputStream.read(data)) > 0) {
						os.write(data, 0, len);
					}
					os.close();
					os = null;
				}
				inputStream.close();
				inputStream = null;

				outlist.add(file);
				doneWork++;
				progress = (int) (doneWork * 100 / totalWork);
				Message message = Message.obtain();
				message.what = 1;
				message.arg1 = progress;
				handler.sendMessage(message);
			}
			if(running) handler.sendEmptyMessage(2);// 完成

		} catch (ZipException e) {
			// WRONG_PASSWORD covers both cases: no password given (5) and a rejected password (6).
			switch (e.getType()) {
			// A password error means no password was given (5) or the given one was rejected (6).
			case WRONG_PASSWORD://需要Password
				if(TextUtils.isEmpty(password))
					this.handler.sendEmptyMessage(5);
				else 
					this.handler.sendEmptyMessage(6);
				break;

			default://不可知错误
				FileSettings.showError("解压失败", filePath, e);
				this.handler.sendEmptyMessage(3);
				break;
			}
		} catch (Exception e) {
			FileSettings.showError("解压失败", filePath, e);
			this.handler.sendEmptyMessage(3);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			MediaFileScanner.scanFileList(context, outlist);
		}
	}

	@SuppressLint("NewApi")
	public void compressFiles(Collection<File> files, File targetFile) {
		ZipOutputStream zos = null;
		OutputStream os = null;
		File writeToReal = null;
		remote.RemoteFileWriter writer = FileSettings.getRemoteFileWriter();
		remote.RemoteDownloadService remoteService = FileSettings.getRemoteFileOps();
		try {
			// When both remote services are configured, the archive is built in the external cache
			// dir and moved to the target folder afterwards.
			if(writer != null && remoteService != null) {
				writeToReal = new File(context.getExternalCacheDir(), targetFile.getName());
				os = FileSettings.openOutput(context, writeToReal);
			} else os = FileSettings.openOutput(context, targetFile);
			zos = new ZipOutputStream(new BufferedOutputStream(os, 5 * 1024));
			
			for (File f : files)
				totalWork += sizeOf(f);
			for (File f : files) {
				if (!running) break;
				addToZip(f, zos, "");
			}
			// The stream is closed before the move so that a complete archive is moved.
			zos.flush();
			zos.close();
			if(writeToReal != null)
				FileSettings.move(context, writeToReal, targetFile.getParentFile());
			if(running){
				Message message = Message.obtain();
				message.what = 2;
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			FileSettings.showError("压缩失败", targetFile.getParent(), e);
			this.handler.sendEmptyMessage(3);
		} finally {
			if(zos != null)
				try {
					zos.close();
				} catch (IOException e) {
					// ignore
				}
			// The cache copy is deleted on every exit path, including a failure.
			if (writeToReal != null) writeToReal.delete();
		}
	}

	/**
	 * Deletes each top-level path in turn. It stops at the first one that still exists, speaks a
	 * message chosen by its lowercased path prefix, and sends 3.
	 */
	private void deleteFiles(Collection<File> files) {
		for (File f : files) {
			totalWork += countFiles(f);
		}
		for (File f : files) {
			deleteRecursive(f);
			// A cancel returns here without sending a completion or error message.
			if(!running) return;
			if (f.exists()) {
				String absPath = f.getAbsolutePath().toLowerCase(Locale.ENGLISH);
				if (absPath.startsWith("/system")) {
					SpeakManager.getInstance().speakPriorityDefault("删除失败,不允许删除系统文件");
				} else if(absPath.startsWith("/storage")){
					SpeakManager.getInstance().speakPriorityDefault("删除失败，请尝试使用原生文件管理器删除！");
				} else SpeakManager.getInstance().speakPriorityDefault("删除失败");
				this.handler.sendEmptyMessage(3);
				return;
			}
		}
		if(running) handler.sendEmptyMessage(2);
	}

	/**
	 * Deletion is depth-first, so children are removed before their folder and the folder is empty
	 * when it is deleted. Only regular files advance progress, which matches what countFiles
	 * totals.
	 */
	private void deleteRecursive(File f) {
		if (!running) return;
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
			FileSettings.delete(context, f);
		} else {
			FileSettings.delete(context, f);
			doneWork++;
			// Guards the division when countFiles found no regular files.
			if (totalWork > 0) {
				progress = (int) (doneWork * 100 / totalWork);
			}
			Message message = Message.obtain();
			message.what = 1;
			message.arg1 = progress;
			handler.sendMessage(message);
		}
	}
}
