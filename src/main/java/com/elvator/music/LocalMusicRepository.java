/*
 * Reads audio from the device MediaStore and keeps the results in static lists shared across the
 * app: localSongs holds a flat song list and folders groups songs by parent directory. Most
 * loaders clear their list and query DATA, DISPLAY_NAME, ARTIST and _ID. They apply the type and
 * size filter from buildSizeFilter and the order from getSortOrder, then record what was loaded in
 * sourceId. scanStorageDirs should run before folders are built, since FolderItem takes its
 * display names from the scanned storage roots.
 */
package com.elvator.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.elvator.common.BaseItem2;
import com.elvator.common.SpeechManager;
import com.elvator.recorder.MediaFileScanner;

import storage.ExtraModeChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * All state is static, so every screen sees the results of the most recent load.
 */
public class LocalMusicRepository {
    /**
     * Refilled by searchSongs and loadPlaylistSongs; callers read it after a load returns.
     */
    public static ArrayList<LocalSongItem> localSongs = new ArrayList<>();

    /**
     * 歌单ID，-1 全部歌曲，-2 以文件夹形式展示
     */
    public static long sourceId = -1L;
    /**
     * Only the first scannedDirCount slots of scanDirs hold valid roots; the rest are stale or
     * null.
     */
    private static int scannedDirCount = 0;
    private static File[] scanDirs = new File[16];

    /**
     * Filled by loadFolders and loadExcludedSongs, with one FolderItem for each distinct parent
     * directory.
     */
    public static ArrayList<FolderItem> folders = new ArrayList<>();

    /**
     * A null search string matches every row, so this loads all songs that pass the filter.
     */
    public static int loadAllSongs(Context context) {
        return searchSongs(context, null);
    }

    /**
     * The search is applied in Java after the query, with a case-sensitive String.contains on each
     * song's getItem(). The return value is the size of the filtered list.
     */
    public static int searchSongs(Context context, String searchStr) {
        localSongs.clear();

        String[] projection = new String[]{
                Audio.Media.DATA,
                Audio.Media.DISPLAY_NAME,
                Audio.Media.ARTIST,
                Media._ID
        };
        // A null selection from buildSizeFilter means no filter, so every external audio row is
        // returned.
        Cursor cursor = context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                buildSizeFilter(),
                null,
                getSortOrder());

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // Indexes follow the projection order: 3 is _ID, 1 is DISPLAY_NAME, 0 is DATA
                    // and 2 is ARTIST.
                    LocalSongItem song = new LocalSongItem(cursor.getLong(3), cursor.getString(1), cursor.getString(0), cursor.getString(2));
                    if (TextUtils.isEmpty(searchStr) || song.getItem().contains(searchStr)) {
                        localSongs.add(song);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Set to -1, the all-songs marker, even when a search string narrowed the list.
        sourceId = -1L;
        return localSongs.size();
    }

    /**
     * Returns the number of matching rows, which counts songs and not folders.
     */
    public static int loadFolders(Context context) {
        folders.clear();

        String[] projection = new String[]{
                Audio.Media.DATA,
                Audio.Media.DISPLAY_NAME,
                Audio.Media.ARTIST,
                Media._ID
        };
        // Sorting by path keeps each directory's files together, so getOrCreateFolder's backward
        // search usually finds the folder on its first check.
        Cursor cursor = context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                buildSizeFilter(),
                null,
                Audio.Media.DATA);

        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getCount();
                do {
                    FolderItem folder = getOrCreateFolder(cursor.getString(0));
                    folder.addSong(new LocalSongItem(cursor.getLong(3), cursor.getString(1), cursor.getString(0), cursor.getString(2)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        sourceId = -2L;
        return count;
    }

    /**
     * Groups into folders every filtered song that is not a member of the given playlist. For
     * example, members with audio ids 5 and 9 give the clause _id not in (?,?) with arguments
     * {"5","9"}. Returns the row count and stores playlistId in sourceId.
     */
    public static int loadExcludedSongs(Context context, long playlistId) {
        Cursor c = context.getContentResolver().query(Playlists.Members.getContentUri("external", playlistId), new String[]{"audio_id"}, null, null, null);
        int playlistSongFileIds = 0;
        String[] fileIds = null;
        if (c != null) {
            if (c.getCount() > 0) {
                playlistSongFileIds = c.getCount();
                fileIds = new String[playlistSongFileIds];
                c.moveToFirst();
                int n = 0;
                do {
                    fileIds[n] = String.valueOf(c.getLong(0));
                    n++;
                } while (c.moveToNext());
            }
            c.close();
        }

        Cursor cursor;
        if (playlistSongFileIds > 0) {
            // Builds one placeholder for each member id; three ids give "?,?,?".
            StringBuilder idBuf = new StringBuilder();
            for (int n = 0; n < fileIds.length; n++) {
                if (n == fileIds.length - 1) {
                    idBuf.append("?");
                } else {
                    idBuf.append("?,");
                }
            }
            // With a filter, the exclusion is joined to it with AND. Without one, the exclusion
            // clause is used alone.
            if (buildSizeFilter() != null) {
                cursor = context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        Audio.Media.DATA,
                        Audio.Media.DISPLAY_NAME,
                        Audio.Media.ARTIST,
                        Media._ID
                }, buildSizeFilter() + " AND " + Media._ID + " not in (" + idBuf + ")", fileIds, getSortOrder());
            } else {
                cursor = context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        Audio.Media.DATA,
                        Audio.Media.DISPLAY_NAME,
                        Audio.Media.ARTIST,
                        Media._ID
                }, Media._ID + " not in (" + idBuf + ")", fileIds, getSortOrder());
            }
        } else {
            // A playlist with no members, or a failed member query, lists every filtered song.
            cursor = context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                    Audio.Media.DATA,
                    Audio.Media.DISPLAY_NAME,
                    Audio.Media.ARTIST,
                    Media._ID
            }, buildSizeFilter(), null, getSortOrder());
        }

        folders.clear();
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getCount();
                do {
                    FolderItem folder = getOrCreateFolder(cursor.getString(0));
                    folder.addSong(new LocalSongItem(cursor.getLong(3), cursor.getString(1), cursor.getString(0), cursor.getString(2)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        sourceId = playlistId;
        return count;
    }

    /**
     * Matches the DATA column exactly and returns the first row. Returns null when nothing matches
     * or the query returns no cursor.
     */
    public static LocalSongItem findSongByPath(Context context, String path) {
        LocalSongItem song = null;
        Cursor cursor = context.getContentResolver().query(
                Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{Audio.Media.DATA,
                        Audio.Media.DISPLAY_NAME,
                        Audio.Media.ARTIST,
                        Media._ID},
                Audio.Media.DATA + "=?",
                new String[]{path},
                getSortOrder()
        );
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                song = new LocalSongItem(cursor.getLong(3), cursor.getString(1), cursor.getString(0), cursor.getString(2));
            }
            cursor.close();
        }
        return song;
    }

    private static String getSortOrder() {
        // Sorts by display name ascending, or by most recently modified first.
        return MusicSettings.getInstance().isSongOrderByDisplayName() ? Audio.Media.DISPLAY_NAME : Media.DATE_MODIFIED + " DESC";
    }

    /**
     * Example: "/sdcard/Music/a.mp3" gives "/sdcard/Music". A path with no separator gives index
     * -1, and substring then throws StringIndexOutOfBoundsException.
     */
    public static String getParentDirectory(String path) {
        return path.substring(0, path.lastIndexOf(File.separator));
    }

    /**
     * Resets the count on every call and returns how many roots were kept.
     */
    @SuppressLint("NewApi")
    public static int scanStorageDirs(Context context) {
        scannedDirCount = 0;

        String[] storageDirs = ExtraModeChecker.getStorageDirs(context, false);
        if (storageDirs != null) {
            File f;
            for (String s : storageDirs) {
                f = new File(s);
                // A root is kept only if it is a directory, reports nonzero total space, and can
                // be listed.
                if (f.isDirectory() && f.getTotalSpace() > 0 && f.listFiles() != null) {
                    scanDirs[scannedDirCount++] = f;
                }
            }
        }

        return scannedDirCount;
    }

    public static String formatSize(Context context, long size) {
        // A negative size gives an empty label; otherwise the unit MB in the formatted text is
        // replaced.
        String label = size >= 0 ? Formatter.formatFileSize(context, size) : "";
        return label.replace("MB", "兆");
    }

    /**
     * Returns the existing FolderItem for the file's parent directory or appends a new one, so no
     * directory appears twice.
     */
    private static FolderItem getOrCreateFolder(String filePath) {
        String dir = getParentDirectory(filePath);
        for (int n = folders.size() - 1; n >= 0; n--) {
            if (dir.equals(folders.get(n).path)) {
                return folders.get(n);
            }
        }
        FolderItem folder = new FolderItem(dir);
        folders.add(folder);
        return folder;
    }

    /**
     * The projection order differs from the other loaders: 0 is AUDIO_ID, 1 DISPLAY_NAME, 2 DATA
     * and 3 ARTIST. No size or type filter is applied to playlist members.
     */
    public static int loadPlaylistSongs(Context context, long playlistId) {
        localSongs.clear();

        String[] projection = new String[]{
                Playlists.Members.AUDIO_ID,
                Playlists.Members.DISPLAY_NAME,
                Playlists.Members.DATA,
                Playlists.Members.ARTIST
        };
        Cursor cursor = context.getContentResolver().query(Playlists.Members.getContentUri("external", playlistId),
                projection,
                null,
                null,
                MusicSettings.getInstance().isSongOrderByDisplayName()
                        ? Playlists.Members.DISPLAY_NAME
                        : Media.DATE_MODIFIED + " DESC");

        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                count = cursor.getCount();
                cursor.moveToFirst();
                do {
                    localSongs.add(new LocalSongItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        sourceId = playlistId;
        return count;
    }

    /**
     * Examples: "song.FLAC?x=1" gives ".flac", "track" gives ".mp3", "a.wma" gives ".mp3", and an
     * empty or null name gives null.
     */
    public static String getAudioExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        int n = fileName.indexOf("?");
        // Only strips when '?' is past index 0, so a leading '?' stays in the name.
        if (n > 0) {
            fileName = fileName.substring(0, n);
        }

        int dot = fileName.lastIndexOf(".");
        if (dot < 0) {
            return ".mp3";
        }

        String extension = fileName.substring(dot).toLowerCase(Locale.ENGLISH);
        if(Pattern.matches("^\\.(mp3|wav|m4a|3gp|aac|ogg|amr|flac)$", extension)){
            return extension;
        }

        return ".mp3";
    }

    /**
     * A type setting of 2 keeps only names ending in .mp3. Size settings 2 to 4 add limits of 512
     * KiB, 1 MiB and 1.5 MiB; other values add nothing. For example, type 2 with size 3 gives
     * "_display_name like '%.mp3' and _size > 1048576". An empty filter returns null, so the query
     * has no selection.
     */
    private static String buildSizeFilter() {
        StringBuilder filter = new StringBuilder();

        int allSongFilter = MusicSettings.getInstance().getAllSongFilter();
        int allSongFilterBySize = MusicSettings.getInstance().getAllSongFilterBySize();

        if (allSongFilter == 2) {
            filter.append(Media.DISPLAY_NAME + " like '%.mp3'");
        }

        switch (allSongFilterBySize) {
            case 1: //全部
                break;
            case 2: //大于512K
                if (filter.length() > 0) {
                    filter.append(" and ");
                }
                filter.append(Media.SIZE + " > 524288");
                break;
            case 3: //大于1M
                if (filter.length() > 0) {
                    filter.append(" and ");
                }
                filter.append(Media.SIZE + " > 1048576");
                break;
            case 4: //大于1.5M
                if (filter.length() > 0) {
                    filter.append(" and ");
                }
                filter.append(Media.SIZE + " > 1572864");
                break;
        }
        return (filter.length() > 0) ? filter.toString() : null;
    }

    /**
     * Shows a directory as a list item, named relative to its storage root and described by its
     * song count.
     */
    static class FolderItem extends BaseItem2 {
        final String path;
        String displayName;
        ArrayList<LocalSongItem> songs = new ArrayList<>();

        public FolderItem(String path) {
            this.path = path;
            this.displayName = path;
            // For example, "/mnt/sdcard/x" becomes "/sdcard/x", keeping the leading slash.
            if (path.startsWith("/mnt/")) {
                this.displayName = path.substring(4, path.length());
            }

            File dir;
            String rootPath;
            // The first scanned root that prefixes the path wins. The root itself is shown as
            // "根目录"; anything below it drops the root and separator, so root "/storage/emulated/0"
            // and path "/storage/emulated/0/Music" give "Music".
            for (int n = 0; n < scannedDirCount; n++) {
                dir = scanDirs[n];
                if (dir != null && path.startsWith(dir.getAbsolutePath())) {
                    rootPath = dir.getAbsolutePath();
                    this.displayName = TextUtils.equals(path, rootPath) ? "根目录" : path.substring(rootPath.length() + 1);
                    break;
                }
            }
        }

        public void addSong(LocalSongItem song) {
            songs.add(song);
        }

        @Override
        protected String getSpeakString() {
            return getItem() + "," + getDescription();
        }

        @Override
        protected String getDescription() {
            return "共" + songs.size() + "首歌曲";
        }

        @Override
        protected String getItem() {
            return displayName;
        }

    }

    /**
     * List.remove(Object) matches with equals and removes only the first occurrence in each list.
     */
    public static void removeSong(LocalSongItem song) {
        localSongs.remove(song);
        for (FolderItem folder : folders) {
            folder.songs.remove(song);
        }
    }

    /**
     * Starts the MediaFileScanner service and passes the folder's absolute path in the "path"
     * extra.
     */
    public static void scanFolder(Context context, File file) {
        Intent intent = new Intent(context, MediaFileScanner.class);
        intent.putExtra("path", file.getAbsolutePath());
        context.startService(intent);
    }

    /**
     * Publishes the playing flag as a remote boolean through SpeechManager.
     */
    public static void setMusicPlaying(Context context, boolean playing) {
        SpeechManager.getInstance().setBooleanRemote("DMToolboxMusicPlaying", playing);
    }

}
