package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.List;

public class SafUtils {

    /**
     * Only the "/storage/emulated/0/" prefix is stripped, and the remaining slashes become %2F.
     * For example, "/storage/emulated/0/Android/data" maps to ".../tree/primary%3AAndroid%2Fdata".
     */
    public static String toSafUri(String absolutePath) {
        return "content://com.android.externalstorage.documents/tree/primary%3A" +
                absolutePath.replace("/storage/emulated/0/", "").replace("/", "%2F");
    }


    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT < 24) {
            return Uri.fromFile(file);
        } else {
            // The authority must match the app's declared FileProvider, or getUriForFile throws.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
    }

    public static Uri fixAndroidDataUri(DocumentFile file) {
        // This removes "Android%2Fdata" from the tree part only, leaving the document part of the
        // URI unchanged.
        return Uri.parse(file.getUri().toString().replace("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary",
                "content://com.android.externalstorage.documents/tree/primary%3A/document/primary"));
    }

    public static boolean needsSafAccess(File file) {
        // Below API 30, Android/data needs no tree grant.
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }

        String absolutePath = file.getAbsolutePath();
        return isAndroidDataPath(absolutePath);
    }

    public static boolean isAndroidDataPath(String absolutePath) {
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }
        // The exact directory or anything under it matches. A sibling such as "Android/database"
        // does not.
        return absolutePath.equals("/storage/emulated/0/Android/data") ||
                absolutePath.startsWith("/storage/emulated/0/Android/data/");
    }

    @SuppressLint("NewApi")
    public static boolean hasPersistedPermission(Context context, File file) {
        String safUri = SafUtils.toSafUri(file.getAbsolutePath());
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : permissions) {
            if (permission.isReadPermission()) {
                // This is a prefix test, so a read grant on any parent tree also covers this path.
                // Write-only grants are ignored.
                if (safUri.startsWith(permission.getUri().toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void openSafTree(Activity activity, File file, int requestCode) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(activity, Uri.parse(toSafUri(file.getAbsolutePath())));
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // The initial URI only sets where the picker opens; the user still chooses the tree.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documentFile.getUri());
        activity.startActivityForResult(intent, requestCode);

        if (activity instanceof FileManagerActivity) {
            ((FileManagerActivity) activity).scheduleUseButtonClick();
        }
    }
}
