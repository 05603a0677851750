/*
 * Static holder for the file manager's shared settings and its file operations: copy, move,
 * delete, rename, folder creation and size totals, plus a saved list of quick-access folders. init
 * sets the config path, flags special devices, loads the display and sort settings and parses the
 * quick-access list; until then the settings keep their field defaults. Writes combine plain
 * java.io, the remote services set through setRemoteFileOps and setRemoteFileWriter, and
 * MediaStore inserts and deletes on the external files URI as fallbacks. copy and copyNode walk
 * trees recursively, report each chunk's byte count to an optional Handler, turn exceptions into
 * OperationResult messages and remove the partial destination on failure.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.filemanager.bean.CustomQuickAccess;

import androidx.documentfile.provider.DocumentFile;
import remote.RemoteDownloadService;
import remote.RemoteFileWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileSettings {
	
	/**
	 * Result of a copy or move: a new instance reads as failed with a null message, and fail or
	 * succeed overwrite both fields together.
	 */
	static class OperationResult
	{
		private String message=null;
		private boolean success=false;
		private void setMessage(String message)
		{
			this.message=message;
		}
		public String getMessage()
		{
			return message;
		}
		public boolean isSuccess()
		{
			return success;
		}
		public void fail(String message)
		{
			success=false;
			setMessage(message);
		}
		public void succeed(String message)
		{
			success=true;
			setMessage(message);
		}
	}
	
	/**
	 * Loaded from the FileSortType key with default 1; public, so other code may change it
	 * directly.
	 */
	public static int sortType;
	private static int classifySortType;

	private static boolean showHiddenFiles = false;
	private static boolean showSmallTxtFiles = false;
	private static RemoteFileWriter remoteFileWriter;
	private static RemoteDownloadService remoteFileOps;
	/**
	 * Set by init from the device checks there.
	 */
	private static boolean isSpecialDevice = false;
	private static boolean englishNameTranslate = false;
	private static boolean speakOrder = false;
	
	/**
	 * Stays null until init parses a saved list without error or addQuickAccess creates it;
	 * removeQuickAccess and removeQuickAccessByPath need it non-null.
	 */
	private static List<CustomQuickAccess> quickAccessList;

	/**
	 * Tries each way to create the folder in turn and returns whether it exists afterwards.
	 */
	@SuppressLint("NewApi")
	public static boolean mkdirsCompat(Context context, File file) throws Exception //创建文件夹
	{
		// An existing path is not recreated: a plain file at that path gives false.
		if(file.exists())
			return file.isDirectory();
		
		if(file.mkdirs()) return true;
		
		// A RemoteException is only logged, and the MediaStore route below is tried next.
		if(remoteFileOps != null)
		{
			try {
				return remoteFileOps.mkdirs(file.getAbsolutePath());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		// Inserting a row for the folder path, then a temporary image row inside it that is
		// deleted right away, is meant to make the media provider create the folder.
		Uri uri = MediaStore.Files.getContentUri("external");
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.clear();
		values.put("_data", file.getAbsolutePath());
		cr.insert(uri, values);
		
		values.clear();
		values.put("_data", file.getAbsolutePath() + "/temp.jpg");

		Uri insertUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (insertUri != null)
			cr.delete(insertUri, null, null);
		
		// Success is judged only by whether the path exists now, not by the insert results.
		return file.exists();
	}

	/**
	 * Same as the four-argument move with no progress Handler.
	 */
	public static OperationResult move(Context context, File srcFile,
			File destDir) {
		return move(context, srcFile, destDir,null);
	}
	
	//移动文件
	//src:要移动的文件
	//destDir:要移动到的文件夹
	public static OperationResult move(Context context, File src,
			File destDir,Handler handler) {
		OperationResult res=new OperationResult();
		// A rename moves in one step with no copying; it fails e.g. across storage volumes, which
		// leads to copy plus delete.
		if (src.renameTo(new File(destDir,src.getName()))) //可以快速移动
		{
			res.succeed("移动成功");
		} 
		else //快速移动失败
		{
			OperationResult copyResult=copy(context, src, destDir,handler);//先复制
			if (copyResult.isSuccess()) //复制成功
			{
				// The source is removed only after a successful copy, so a failed copy leaves it
				// in place.
				delete(context, src);//删除原文件
				res.succeed("移动成功");
			} 
			else
			{
				//复制失败，将错误信息中的"复制失败"改为"移动失败"
				res.fail(copyResult.getMessage().replace("复制失败", "移动失败"));
			}
		}
		return res;
	}
	
	/**
	 * Can be called again to reload values from Config; defaults are false for the flags and 1 for
	 * both sort types.
	 */
	public static void loadSettings() {
		showHiddenFiles = Config.getInstance().GBool("showHiddenFiles",false);
		showSmallTxtFiles = Config.getInstance().GBool("showSmallTxtFiles",false);
		sortType = Config.getInstance().GInt("FileSortType", 1);
		classifySortType = Config.getInstance().GInt("ClassifyFileSortType", 1);
		englishNameTranslate = Config.getInstance().GBool("AllowEnglishFileNameTranslate", false);
		speakOrder = Config.getInstance().GBool("speakorderSetting", false);
	}
	
	public static void removeQuickAccess(CustomQuickAccess data) {
		// List.remove drops the first element equal to data; the list is saved even if nothing
		// matched.
		quickAccessList.remove(data);
		saveQuickAccess();
	}
	
	public static void 	removeQuickAccessByPath(File file) {
		final String path = file.getAbsolutePath();
		// Only the first entry with the exact absolute path is removed; duplicates after it stay.
		for(Iterator<CustomQuickAccess> it = quickAccessList.iterator(); it.hasNext(); ) {
			CustomQuickAccess ca = it.next();
			if(TextUtils.equals(ca.getPath(), path)) {
				it.remove();
				break;
			}
		}
		saveQuickAccess();
	}

	public static boolean rename(File file, String name) {
		// The remote service is tried first; on RemoteException it falls back to a local rename.
		if(remoteFileOps != null) {
			try {
				return remoteFileOps.rename(file.getAbsolutePath(), name);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// The fallback takes name as the whole target path.
		return file.renameTo(new File(name));
	}
	
	public static void saveQuickAccess() {
		// Stored under the same key that init parses, and written to disk at once.
		String s = JSON.toJSONString(quickAccessList, CustomQuickAccess.PROPERTY_FILTER);
		Config.getInstance().PString("custom_quick_access", s);
		Config.getInstance().saveToFile();
	}
	
	public static void setRemoteFileWriter(RemoteFileWriter remoteFileWriter) {
		FileSettings.remoteFileWriter = remoteFileWriter;
	}

	public static void setRemoteFileOps(RemoteDownloadService remoteFileOps) {
		FileSettings.remoteFileOps = remoteFileOps;
	}
	
	/**
	 * Opens a stream to write file, creating parent folders first when the file is new.
	 */
	@SuppressLint("NewApi")
	public static OutputStream openOutput(Context context, File file) throws Exception {
		if(file.exists() && file.isDirectory()) {
			throw new IOException("File exists and is a directory.");
		}
		try {
			if(!file.exists()) {
				// The result is not checked; if the folders are missing, the FileOutputStream
				// below throws and the MediaStore path is used.
				mkdirsCompat(context, file.getParentFile());
			}
			return new FileOutputStream(file);
		} catch (Exception e2) {
			Uri uri = MediaStore.Files.getContentUri("external");
			ContentResolver cr = context.getContentResolver();
			// Any existing row for this path is removed before a new one is inserted and opened
			// through the content resolver.
			cr.delete(uri, "_data=?", new String[]{file.getAbsolutePath()});
			ContentValues values = new ContentValues();
			values.put("_data", file.getAbsolutePath());
			Uri outUri = cr.insert(uri, values);
			if (outUri != null) {
				return cr.openOutputStream(outUri);
			}
			// Reached only when the insert returns no URI.
			throw new IOException("Internal error.");
		}
	}
	
	/**
	 * Appends without checking for an entry with the same path, so duplicates are possible.
	 */
	public static void addQuickAccess(String name, File on) {
		if(quickAccessList == null) {
			quickAccessList = new ArrayList<>();
		}
		CustomQuickAccess data = new CustomQuickAccess(name, on.getAbsolutePath());
		quickAccessList.add(data);
		saveQuickAccess();
	}

	/**
	 * Drops entries whose file no longer exists and saves only when at least one was removed.
	 */
	public static void pruneQuickAccess() {
		if(quickAccessList == null)
			return;
		
		boolean needSave = false;
		for(Iterator<CustomQuickAccess> it = quickAccessList.iterator(); it.hasNext(); ) {
			CustomQuickAccess ca = it.next();
			File file = ca.getFile();
			if(!file.exists()) {
				it.remove();
				needSave = true;
			}
		}
		if(needSave)
			saveQuickAccess();
	}
	
	@SuppressLint("NewApi")
	public static OperationResult copy(Context context, File src, File destDir,Handler handler) {
		// Copies src into destDir under its own name. A source that is neither a directory nor a
		// file still reports success. A failed copy deletes dest, including parts copied before the
		// error. Copying onto the source or into its own subfolder fails without deleting anything.
		OperationResult res=new OperationResult();
		File dest = new File(destDir, src.getName());
		String srcPath = src.getAbsolutePath();
		// The appended separator keeps siblings apart: src /a/b with destDir /a/b/c gives dest
		// /a/b/c/b and fails, while destDir /a/bc is allowed.
		if (dest.getAbsolutePath().equals(srcPath) || dest.getAbsolutePath().startsWith(srcPath + File.separator)) {
			res.fail("复制失败");
			return res;
		}
		try {
			if (src.isDirectory()) //文件夹 
			{
				copyDirectory(context, src, dest, handler);
			} 
			else if (src.isFile()) //文件
			{ 
				copyFile(context, src, dest, handler);
			}
			res.succeed("复制成功");
		} catch(SecurityException e){
			e.printStackTrace();
			res.fail("复制失败,您的手机不允许文件管理器写外置存储卡,您可以使用原生文件管理器进行此项操作");
		} catch (IOException e) {
			e.printStackTrace();
			// The folder's state decides the message: 100 bytes or less free gives out-of-space,
			// else an unwritable folder gives the permission message, else the plain failure text.
			if(destDir.getFreeSpace() <= 100) {
				res.fail("复制失败,内存空间不足");
			} else if (!destDir.canWrite()) {
				res.fail("复制失败,您的手机不允许文件管理器写外置存储卡,您可以使用原生文件管理器进行此项操作");
			} else {
				res.fail("复制失败");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			res.fail("复制失败");
		}
		if(!res.isSuccess()) {
			delete(context, dest);
		}
		
		return res;
	}
	
	@SuppressLint("NewApi")
	public static OperationResult copyNode(Context context, DocumentFile src, File destDir,Handler handler) {
		// Same flow as copy, with the source read as a DocumentFile.
		OperationResult res=new OperationResult();
		File dest = new File(destDir, src.getName());
		try {
			if (src.isDirectory()) { //文件夹 
				copyNodeDirectory(context, src, dest, handler);
			} 
			else if (src.isFile()) { //文件
				copyNodeFile(context, src, dest, handler);
			}
			res.succeed("复制成功");
		} catch(SecurityException e){
			e.printStackTrace();
			res.fail("复制失败,您的手机不允许文件管理器写外置存储卡,您可以使用原生文件管理器进行此项操作");
		} catch (IOException e) {
			// Same message choice as in copy.
			if(destDir.getFreeSpace() <= 100) {
				res.fail("复制失败,内存空间不足");
			} else if (!destDir.canWrite()) {
				res.fail("复制失败,您的手机不允许文件管理器写外置存储卡,您可以使用原生文件管理器进行此项操作");
			} else {
				res.fail("复制失败");
			}
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			res.fail("复制失败");
		}
		if(!res.isSuccess()) {
			delete(context, dest);
		}
		return res;
	}

	/**
	 * Recreates srcDirectory's tree under destDirectory, depth first.
	 */
	private static void copyDirectory(Context context, File srcDirectory,
			File destDirectory,Handler handler) throws Exception {
		if (!FileSettings.mkdirsCompat(context, destDirectory)) {
			// A folder that cannot be created becomes a SecurityException, which copy reports with
			// the permission message.
			throw new SecurityException("make dir fail........");
		}

		// list顶层文件夹/文件/link
		File[] subs = srcDirectory.listFiles();

		// listFiles returns null when the folder can't be listed; the destination folder then
		// stays empty without an error.
		if (subs != null) {
			for (File item : subs)
				if (item.isDirectory()) {
					File destSubDir=new File(destDirectory.getPath()+File.separator+item.getName());
					
					// Rebuilt from the name, this is the same path as item.
					File srcSubDir=new File(srcDirectory.getPath()+File.separator+item.getName());
					copyDirectory(context, srcSubDir, destSubDir, handler);
				} else {
					copyFile(context, item, new File(destDirectory.getPath()+File.separator+item.getName()),handler);
				}
		}
	}

	/**
	 * DocumentFile version of copyDirectory; destinations are still plain File paths built from
	 * each child's name.
	 */
	private static void copyNodeDirectory(Context context, DocumentFile srcDirectory,
			File destDirectory,Handler handler) throws Exception {
		if (!FileSettings.mkdirsCompat(context, destDirectory)) {
			throw new SecurityException("make dir fail........");
		}

		// list顶层文件夹/文件/link
		DocumentFile[] subs = srcDirectory.listFiles();

		if (subs != null) {
			for (DocumentFile item : subs)
				if (item.isDirectory()) {
					copyNodeDirectory(context, item, new File(destDirectory.getPath()+File.separator+item.getName()),handler);
				} else {
					copyNodeFile(context, item, new File(destDirectory.getPath()+File.separator+item.getName()),handler);
				}
			
		}
	}

	/**
	 * Copies one file through the remote writer when one is set, otherwise through openOutput,
	 * sending the Handler one Message per read.
	 */
	private static void copyFile(Context context, File src, File dest,Handler handler) throws Exception {
		FileInputStream in=new FileInputStream(src);
		BufferedInputStream bis = new BufferedInputStream(in);
		try {
		// Each read yields at most 5125 bytes; the arg1 values sum to the file's length, e.g.
		// 12000 for a 12000-byte file.
		byte[] buf = new byte[1024 * 5 + 5];
		if (remoteFileWriter != null) {
			int fd = remoteFileWriter.open(dest.getAbsolutePath(), false);
			try {
			int c = 0;
			while ((c = bis.read(buf)) != -1) {
				remoteFileWriter.write(fd, buf, 0, c);
				if(handler!=null){
					Message m=handler.obtainMessage();
					m.arg1=c;
					handler.sendMessage(m);
					}
			}
			} finally {
			// The remote descriptor is closed even if a read or write throws.
			remoteFileWriter.close(fd);
			}
		} else {
			OutputStream out=openOutput(context, dest);
			BufferedOutputStream bos=new BufferedOutputStream(out);
			try {
			int c = 0;
			while ((c = bis.read(buf)) != -1) {
				bos.write(buf,0,c);
				if(handler!=null)
				{
				Message m=handler.obtainMessage();
				m.arg1=c;
				handler.sendMessage(m);
				}
			}
			// Flushed before close so the last buffered bytes reach out.
			bos.flush();
			} finally {
			bos.close();
			out.close();
			}
		}
		} finally {
		// The source streams are closed on every path, including when opening the output throws.
		bis.close();
		in.close();
		}
	}
	
	/**
	 * Same as copyFile, except the source is opened through the content resolver from the
	 * DocumentFile's URI.
	 */
	private static void copyNodeFile(Context context, DocumentFile src, File dest,Handler handler) throws Exception {
		InputStream in =context.getContentResolver().openInputStream(src.getUri());
		BufferedInputStream bis = new BufferedInputStream(in);
		try {
		byte[] buf = new byte[1024 * 5 + 5];
		if (remoteFileWriter != null) {
			int fd = remoteFileWriter.open(dest.getAbsolutePath(), false);
			try {
			int c = 0;
			while ((c = bis.read(buf)) != -1) {
				remoteFileWriter.write(fd, buf, 0, c);
				if(handler!=null){
					Message m=handler.obtainMessage();
					m.arg1=c;
					handler.sendMessage(m);
					}
			}
			} finally {
			remoteFileWriter.close(fd);
			}
		} else {
			OutputStream out=openOutput(context, dest);
			BufferedOutputStream bos=new BufferedOutputStream(out);
			try {
			int c = 0;
			while ((c = bis.read(buf)) != -1) {
				bos.write(buf,0,c);
				if(handler!=null)
				{
				Message m=handler.obtainMessage();
				m.arg1=c;
				handler.sendMessage(m);
				}
			}
			bos.flush();
			} finally {
			bos.close();
			out.close();
			}
		}
		} finally {
		bis.close();
		in.close();
		}
	}

	/**
	 * A missing path is a no-op; the delete results are dropped, so callers that need to know must
	 * check exists afterwards.
	 */
	public static void delete(Context context, File src) {
		if (!src.exists()) {
			return;
		}

		if (src.isDirectory()) {
			deleteDirectory(context, src);
		} else {
			deleteFile(context, src);
		}
	}

	/**
	 * Returns true when src is gone; tries a plain delete, then the remote service, then
	 * MediaStore row deletes.
	 */
	@SuppressLint("NewApi")
	private static boolean deleteFile(Context context, File src) { // 删除文件
		if (!src.exists()) {
			return true;
		}

		if (src.delete()) {
			return true;
		}

		if(remoteFileOps != null) {
			try {
				// The remote result is returned as-is; only a RemoteException continues to
				// MediaStore.
				return remoteFileOps.delete(src.getAbsolutePath());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		Uri uri = MediaStore.Files.getContentUri("external"); 
		ContentResolver cr = context.getContentResolver();

		if(src.isDirectory()){

			String[] fileList = null;
			fileList = src.list();

			// A folder that still has entries is not handed to MediaStore and reports failure.
			if(fileList != null && fileList.length > 0){
				return false;
			}
			
			
		}
		cr.delete(uri, "_data=?", new String[] { src.getAbsolutePath() });

		// If deleting the row left the file, a fresh image row is inserted for the path and
		// deleted again.
		if (src.exists()) {
			try {
				ContentValues values = new ContentValues();
				values.clear();
				values.put("_data", src.getAbsolutePath());

				cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				cr.delete(uri, "_data=?", new String[] { src.getAbsolutePath() });

			} catch (Exception eee) {
				Log.e("Util_","[delete]--eee file:" + src.getAbsolutePath());
			}
		}

		if(src.exists()) {
			return false;
		}
		
		return true;
	}

	private static void deleteDirectory(Context context, File dir) { // 删除文件夹
		// Children are deleted first because a folder must be empty before it can go.
		File[] fileList = dir.listFiles();

		// An unlistable folder is left untouched, the folder itself included.
		if(fileList == null)
			return;

		if (fileList.length > 0) {
			for (File item : fileList) {
				if (item.isDirectory()) {
					deleteDirectory(context, item);
				} else {
					deleteFile(context, item);
				}
			}
		}

		// If any child survived, this delete fails and the folder stays.
		deleteFile(context, dir);
	}

	/**
	 * Speaks opName followed by a reason chosen the same way as in copy's IOException branch,
	 * except a SecurityException is reported before any space or write check.
	 */
	@SuppressLint("NewApi")
	public static void showError(String opName, String destPath, Exception e) {
		if(e instanceof SecurityException) {
			SpeakManager.getInstance().speakPriorityDefault(opName+",您的手机不允许文件管理器写外置存储卡,您可以使用原生文件管理器进行此项操作");
			return;
		}
		File destDir = new File(destPath);
		if(destDir.getFreeSpace() <= 100) {
			SpeakManager.getInstance().speakPriorityDefault(opName+",内存空间不足");
		} else if (!destDir.canWrite()) {
			SpeakManager.getInstance().speakPriorityDefault(opName+",您的手机不允许文件管理器写外置存储卡,您可以使用原生文件管理器进行此项操作");
		} else {
			SpeakManager.getInstance().speakPriorityDefault(opName);
		}
	}

	public static int getClassifySortType() {
		return classifySortType;
	}
	
	public static List<CustomQuickAccess> getQuickAccessList() {
		// Pruned on every read, so missing entries are saved away; may still return null.
		pruneQuickAccess();
		return quickAccessList;
	}

	/**
	 * Sums file lengths recursively; a missing path or unlistable folder counts as 0, e.g. a
	 * folder with a 3-byte file and a subfolder holding a 5-byte file gives 8.
	 */
	public static long getFileSize(File f) {
		if(!f.exists())
			return 0;
		if(f.isDirectory()) {
			File[] files = f.listFiles();
			long size = 0;
			if(files != null && files.length != 0) {
				for(File c : files) {
					size += getFileSize(c);
				}
			}
			return size;
		} else {
			return f.length();
		}
	}

	public static long getNodeSize(DocumentFile f) {
		// Same as getFileSize, for DocumentFile trees.
		if(!f.exists())
			return 0;
		if(f.isDirectory()) {
			DocumentFile[] files = f.listFiles();
			long size = 0;
			if(files != null && files.length != 0) {
				for(DocumentFile c : files) {
					size += getNodeSize(c);
				}
			}
			return size;
		} else {
			return f.length();
		}
	}

	public static RemoteFileWriter getRemoteFileWriter() {
		return remoteFileWriter;
	}

	public static RemoteDownloadService getRemoteFileOps() {
		return remoteFileOps;
	}

	public static int getSortType() {
		return sortType;
	}
	
	/** 初始化配置文件路径、特殊机型判断和快捷访问列表 */
    public static void init(Context context) {
    	// The config path must be set before loadSettings and the quick-access parse read from
    	// Config.
    	Config.setConfigFilePath(context.getFilesDir().getAbsolutePath()
				+ "/config.data");
        String[] devices = new String[]{
                "GiONEE_W900_GiONEE",
                "Samsung_SM_W2015_MSM8612",
                "U W2015_U W2015_U W2015",
                "samsung_SM-W2015",
                "samsung_SM-W2015_SM-W2015",
                "GiONEE_GiONEE GN600_",
                "alps_TM1_ratech72_wet_rlk_lca",
                "samsung_GT-B5510_GT-B5510",
                "Sony Ericsson_SK17i_SK17i_1250-2205",
                "HTC_HTC A810e_htc_chacha",
                "samsung_GT-B5330_",
                "GiONEE_W800_GiONEE",
                "Philips_Philips T939_",
                "Changhong_Changhong A9800",
                "Spreadtrum_DESAY TS928",
                "alps_W9388_W9388",
                "uniscope_U W2014_U W2014",
                "GiONEE_W808_GiONEE",
                "alps_UNISTAR Q168_kpt72_wet_jb3",
                "Lenovo_LenovoA588t_LenovoA588t",
                "samsung_SCH-W789_hennessy3gduosctc",
                "NIAO_K13_Z5",
                "Tangwei_TW2015",
                "xiangmi_W518_xiangmi",
                "KJ_KONKA K77_msm8x25q_n378_k77",
                "GiONEE_W900S_W900S",
                "Uniscop_U W2015_U W2015",
                "alps_MY-2016_MY-2016",
                "alps_DM-2016_DM-2016",
                "OUKI_T77_T77",
                "GiONEE_W909_W909",
                "alps_HT-F8_full_nx35asm",
                "JKL_JKL A28_JKL A28",
                "NOAIN_NOAIN X7-C_NOAIN_X7-C",
                "N11_N11_N11",
                "alps_HT-F8_HT-F8",
                "samsung_SM-W2016_royceltectc",
                "samsung_SM-G1600_eliteltezc",
                "Coobe X909_Coobe X909_Coobe X909",
                "alps_HC15_HC15",
                "SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc",
                "ElvaTor_DM2017_msm8909",
                "ElvaTor_DM2018_msm8909",
                "samsung_SM-W2017_veyronltectc",
                "SGMSGMS_V5+_V5+",
                "samsung_SM-G1650_elitexltezc",
                "samsung_SM-W2018_kellyltezc",
                "Philips_Philips S351F_S351F_CN",
        };
        // Starts from DeviceInfo2's own check; an exact match of the device name against the list
        // can only turn the flag on, never off.
        isSpecialDevice = DeviceInfo2.isSpecialModel();
        for(String dev : devices) {
            if(TextUtils.equals(dev, DeviceInfo2.getDeviceName())) {
            	isSpecialDevice = true;
                break;
            }
        }

        loadSettings();
        try {
			// A parse error is only logged, leaving quickAccessList as it was.
			quickAccessList = JSON.parseArray(Config.getInstance().GString("custom_quick_access", null), CustomQuickAccess.class);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * True only for an exact absolute-path match; false while the list is null.
     */
    public static boolean isQuickAccess(File file) {
    	if(quickAccessList != null) {
    		final String path = file.getAbsolutePath();
    		for(CustomQuickAccess item : quickAccessList) {
    			if(TextUtils.equals(item.getPath(), path))
    				return true;
    		}
    	}
    	return false;
    }
    
    public static boolean isSpecialDevice() {
		return isSpecialDevice;
	}
    
    public static boolean isShowHiddenFiles() {
		return showHiddenFiles;
	}
    
    public static boolean isShowSmallTxtFiles() {
		return showSmallTxtFiles;
	}
    
    public static boolean isSpeakOrder() {
		return speakOrder;
	}
    
    public static boolean isEnglishNameTranslate() {
		return englishNameTranslate;
	}
    
}
