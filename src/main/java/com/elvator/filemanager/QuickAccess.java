/*
 * Defines fixed shortcut categories, each with a string resource id, an optional FileType filter
 * and folder paths relative to external storage. getCmdListItem turns a category into a menu entry
 * whose description counts the matching entries in those folders. getFileListItems returns the
 * same entries as sorted FileItems. Both apply FileUtils.fileFilter and, when a FileType is set,
 * keep only entries of that type. For WEIXIN and QQ on API 30 and later, counting runs on a
 * background thread, and a Handler message tells the caller to refresh.
 */
package com.elvator.filemanager;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.elvator.common.CommandItem;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

public enum QuickAccess {
    
    WEIXIN(R.string.weixin, null, "tencent/MicroMsg/Download",
            "tencent/MicroMsg/weixin",
            "Tencent/MicroMsg/Download",
            "Tencent/MicroMsg/weixin",
            "Android/data/com.tencent.mm/MicroMsg/Download",
            "Pictures/WeiXin",
            "Download/WeiXin"),
    QQ(R.string.qq, null, 
            "tencent/QQfile_recv",
            "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv",
            "Tencent/QQfile_recv",
            "Tencent/QQ_Images",
            "Pictures/QQ",
            "Download/QQ"),
    PHOTO(R.string.photo, FileType.PHOTO, "DCIM/Camera"),
    SCREENSHORTS(R.string.screenshots, FileType.PHOTO, "Pictures/Screenshots", "elvator/截屏", "DCIM/Screenshots"),
    /**
     * Shares a path with SCREENSHORTS; the VIDEO filter here and the PHOTO filter there split that
     * folder's contents between the two entries.
     */
    SCREENRECODES(R.string.screenrecords, FileType.VIDEO, "Pictures/Screenshots", "DCIM/ScreenRecorder", "Movies"),
    BLUETOOTH(R.string.bluetooth_recv, null,"bluetooth");
    private final int cmdStrId;
    private final FileType fileType;
    /**
     * Paths are relative to external storage, and a path that does not exist is skipped, so
     * listing several alternative locations for one category is harmless.
     */
    private final String[] paths;
    
    QuickAccess(int cmdStrId, FileType type, String... paths) {
        this.cmdStrId = cmdStrId;
        this.fileType = type;
        this.paths = paths;
    }
    
    /**
     * Returns at once. In the background case the returned item is updated later, and the caller
     * must redraw when the handler receives message 0.
     */
    public CommandItem getCmdListItem(final CommonListActivity activity, final Handler handler) {
        File folder = Environment.getExternalStorageDirectory();
        int count = 0;
        // From API 30 on, the QQ and WeChat folders under Android/data are counted through SAF in the background
        if((this == QQ || this == WEIXIN) && Build.VERSION.SDK_INT >= 30){
            // Without a persisted SAF grant on the app's data folder, nothing is counted and the
            // entry reports zero, because the plain-file loop sits in the else branch.
            if(SafUtils.hasPersistedPermission(activity, new File("/storage/emulated/0/Android/data", this == QQ ? "com.tencent.mobileqq" : "com.tencent.mm"))){
                final String relpath = this == QQ ? "com.tencent.mobileqq/Tencent/QQfile_recv" : "com.tencent.mm/MicroMsg/Download";
                // The item starts with a count of zero; the worker thread overwrites cmdDes when
                // it finishes.
                final CommandItem cmdItem = new CommandItem(ordinal(), activity.getString(cmdStrId), count + "项");
                new Thread(){
                    @Override
                    public void run() {
                        String[] split = relpath.split("/"); 
                        // First walks a tree rooted at the app's own data folder, descending one
                        // path segment at a time; a missing segment leaves null and stops the
                        // walk.
                        DocumentFile fileEntry = DocumentFile.fromTreeUri(activity, Uri.parse(SafUtils.toSafUri("/storage/emulated/0/Android/data/"+split[0])));
                        for(int i = 1; i < split.length;i++){
                            fileEntry = fileEntry.findFile(split[i]);
                            if(fileEntry == null){
                                break;
                            }
                        }
                        if(fileEntry == null) {
                            // If that walk fails, retries from a tree rooted at the data folder
                            // itself, this time walking every segment including the first.
                            fileEntry = DocumentFile.fromTreeUri(activity, Uri.parse(SafUtils.toSafUri("/storage/emulated/0/Android/data")));
                            for(int i = 0; i < split.length;i++){
                                fileEntry = fileEntry.findFile(split[i]);
                                if(fileEntry == null){
                                    break;
                                }
                            }
                        }
                        int itemCount = 0;
                        if(fileEntry != null){
                            // Only visible subfolders of the SAF folder are counted; plain files
                            // in it add nothing.
                            for(DocumentFile child : fileEntry.listFiles()){
                                if(child.isDirectory() && FileVisibility.isVisible(child)){
                                    itemCount++;
                                }
                            }
                        }
                        
                        // Then adds the matching entries from every path reachable through
                        // java.io.File, counted the same way as in the else branch.
                        for (int i = 0; i < paths.length; i++) {
                            File dir = new File(folder, paths[i]);
                            if (dir.exists()) {
                                File[] fs = dir.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File f) {
                                        return FileUtils.fileFilter.accept(f) && (fileType == null || FileType.getFileType(f) == fileType);
                                    }
                                    
                                });
                                if(fs != null) {
                                    itemCount+=fs.length;
                                }
                            }
                        }
                        // The field is written from the worker thread, and the empty handler
                        // message then signals that the list should be redrawn.
                        cmdItem.cmdDes = itemCount + "项";
                        handler.sendEmptyMessage(0);
                    }
                }.start();
                return cmdItem;
            }
        }
        else{
            // Counts files and folders alike: each entry that passes both filters adds one. A null
            // from listFiles (not a directory, or an I/O error) adds nothing.
            for (int i = 0; i < paths.length; i++) {
                File dir = new File(folder, paths[i]);
                
                if (!dir.exists())
                    continue;
                
                File[] fs = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return FileUtils.fileFilter.accept(f) && (fileType == null || FileType.getFileType(f) == fileType);
                    }
                    
                });
                if(fs != null) {
                    count += fs.length;
                }
            }
        }
        
        return new CommandItem(ordinal(), activity.getString(cmdStrId), count + "项");
    }
    
    /**
     * Collects entries from all paths in order, wraps each in a FileItem and sorts by FileItem's
     * natural order; a file reachable through two paths appears twice.
     */
    public List<FileItem> getFileListItems() {
        List<FileItem> list = new ArrayList<>();
        File folder = Environment.getExternalStorageDirectory();
        
        for (int i = 0; i < paths.length; i++) {
            File dir = new File(folder, paths[i]);
            
            if (!dir.exists())
                continue;
            
            File[] fs = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return FileUtils.fileFilter.accept(f) && (fileType == null || FileType.getFileType(f) == fileType);
                }
                
            });
           
            if(fs != null) { 
                for (File f : fs) { 
                    list.add(new FileItem(f));
                }
            }
        }
        Collections.sort(list);
        return list;
    }
}
