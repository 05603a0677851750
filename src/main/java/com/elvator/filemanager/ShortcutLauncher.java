/*
 * Opens a single file from a path passed in the launching intent, without showing any UI of its
 * own. onCreate makes the window transparent, untitled, undimmed and fullscreen, wraps the "path"
 * extra in a FileItem, hands it to openFile and finishes at once. openFile first tries the
 * open-with component that FileOperationPage returns for the file. It then falls back to a handler
 * chosen by FileType, and speaks a message through SpeakManager when no handler can be started.
 */
package com.elvator.filemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.support.app.ConfirmDialog;

import java.io.File;
import java.util.Locale;

import storage.ExtraModeChecker;

public class ShortcutLauncher extends Activity {


    /**
     * Acts only on a yes answer: it starts a service in a separate package with an effectTheme
     * command and the file's absolute path. A no answer does nothing.
     */
    private void importEffectTheme(File file, boolean isYes) {
        if(isYes) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.elvator.phoneapp",
                    "com.elvator.phoneapp.SpeakServiceForApp"));
            intent.putExtra("ExtraCommand", "effectTheme");
            intent.putExtra("filePath", file.getAbsolutePath());
            startService(intent);
        }
    }

    private void openFile(FileItem file) {
        File theFile = file.getFile();
        FileType fileType = file.getFileType();

        // A stored open-with choice wins; the type switch below runs only when none exists or
        // tryOpenWithComponent returns false.
        ComponentName openWithComponent = FileOperationPage.getOpenWithComponent(this, theFile);

        if(openWithComponent != null
                && FileOperationPage.tryOpenWithComponent(this, openWithComponent, theFile)) {
            return;
        }

        switch(fileType) {
            case BOOK: {
                // Extensions are matched on a name lowercased with Locale.ENGLISH, so letter case
                // in the file name does not matter and locale-specific case rules do not apply.
                String name = file.getFileName().toLowerCase(Locale.ENGLISH);
                if(name.endsWith(".txt") || name.endsWith(".doc")
                        || name.endsWith(".docx") || name.endsWith(".pdf")) {
                    // When ExtraModeChecker is off, the reader inside this app's package opens the
                    // book. When it is on, a reader in another package is used, and a missing
                    // install is reported by speech instead of an uncaught exception.
                    if (!ExtraModeChecker.isEnabled()) {
                        ComponentName componentKeyValue = new ComponentName(getPackageName(),
                                "com.elvator.book.BookContentRead");
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.putExtra("BookPathName", theFile.getAbsolutePath());
                        intent.putExtra("StartFrom", 0);
                        intent.setComponent(componentKeyValue);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        startActivity(intent);
                    } else {
                        try {
                            ComponentName componentKeyValue = new ComponentName("com.elvator.musicbook",
                                    "com.elvator.book.BookContentRead");
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.putExtra("BookPathName", theFile.getAbsolutePath());
                            intent.putExtra("StartFrom", 0);
                            intent.setComponent(componentKeyValue);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            SpeakManager.getInstance().speakPriorityDefault("您尚未安装听书机, 请从示例市场上免费下载安装");
                        }
                    }
                } else if(name.endsWith(".epub") && !ExtraModeChecker.isEnabled()){
                    ComponentName componentKeyValue = new ComponentName(getPackageName(),
                            "com.elvator.book.BookContentRead");
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.putExtra("BookPathName", theFile.getAbsolutePath());
                    intent.putExtra("StartFrom", 0);
                    intent.setComponent(componentKeyValue);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                else {
                    SpeakManager.getInstance().speakDefault("不支持打开该文件格式，请点击打开方式选择");
                }
            }
                break;
            case AUDIO_RECORD:
            case AUDIO_MUSIC:
                // Uses the same split as for books, passing the path through the MusicPathName
                // extra. In the external case any Exception, not only ActivityNotFoundException,
                // leads to the spoken hint.
                if (!ExtraModeChecker.isEnabled()) {
                    ComponentName componentKeyValue = new ComponentName(getPackageName(),
                            "com.elvator.music.MusicPlayUI");
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.putExtra("MusicPathName", theFile.getPath());
                    intent.setComponent(componentKeyValue);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    try {
                        ComponentName componentKeyValue = new ComponentName("com.elvator.musicbook",
                                "com.elvator.music.MusicPlayUI");
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.putExtra("MusicPathName", theFile.getPath());
                        intent.setComponent(componentKeyValue);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } catch (Exception e) {
                        SpeakManager.getInstance().speakPriorityDefault("您尚未安装听书机, 请从示例市场上免费下载安装");
                    }
                }
                break;
            case APK:
                DeviceInfo2.installApk(this, theFile);
                break;
            case EFFECT_THEME : 
                // The dialog answer arrives later through the callback, which calls
                // importEffectTheme with the answer and the captured file.
                ConfirmDialog.open(this, "确定要将" + theFile.getName() + "音效主题包导入主题模式吗？",
                        isYes -> ShortcutLauncher.this.importEffectTheme(theFile, isYes));
            
                break;
            case PHOTO:
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    // The MIME type comes from the file extension via MimeTypeMap; an unknown
                    // extension yields null, and the intent is still sent with that type.
                    String f = Uri.fromFile(theFile).toString();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(f);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    intent.setDataAndType(SafUtils.getFileUri(this, theFile), mimeType);
                    intent.setPackage("com.elvator.rmbread");
                    intent.putExtra("url",theFile.getAbsolutePath());
                    intent.putExtra("title", theFile.getName());
                    intent.putExtra("isLocal",true);
                    // The URI comes from SafUtils.getFileUri, and the read-grant flag lets the
                    // receiving app open it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri uri = SafUtils.getFileUri(this, theFile);
                        intent.setDataAndType(uri, "image/*");
                        startActivity(intent);
                    } catch (Exception e1) {
                        SpeakManager.getInstance().speakPriorityDefault("您的系统中尚未安装图片软件, 请从市场上下载安装");
                    }
                }
                break;
            case VIDEO:
                try {
                    // The break sits inside the try, so it is reached only when startActivity
                    // succeeds; any exception drops into the default case.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    String f = Uri.fromFile(theFile).toString();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(f);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    intent.setDataAndType(SafUtils.getFileUri(this, theFile), mimeType);
                    intent.setPackage("com.elvator.rmbread");
                    intent.putExtra("url",theFile.getAbsolutePath());
                    intent.putExtra("title", theFile.getName());
                    intent.putExtra("isLocal",true);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                    break;
                } catch (Exception e) {
                    // fall through to the generic viewer
                }
            default:
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    String f = Uri.fromFile(theFile).toString();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(f);
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    // A missing MIME type becomes application/octet-stream, so the intent always
                    // carries a type, even for a file with an unknown extension.
                    if (TextUtils.isEmpty(type)) { type = "application/octet-stream"; }
                    intent.setDataAndType(SafUtils.getFileUri(this, theFile), type);
                    intent.putExtra("url",theFile.getAbsolutePath());
                    intent.putExtra("title", theFile.getName());
                    intent.putExtra("isLocal",true);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Exception e) {
                    SpeakManager.getInstance().speakPriorityDefault("尚未找到打开此类文件的应用程序,您可以尝试在示例市场上查找并下载安装所需的应用程序。");
                }
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set. No content view is ever set
        // here, so the window stays empty and transparent.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0f);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // The path extra is required: new File with a null path throws NullPointerException, so a
        // launch without it fails here.
        String filePath = intent.getStringExtra("path");
        File f = new File(filePath);

        FileItem fileItem = new FileItem(f);
        openFile(fileItem);

        // finish runs right after openFile returns, whatever openFile did, so this activity never
        // stays on screen.
        finish();
    }
}
