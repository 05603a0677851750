/*
 * Copies one file into a fixed hidden folder on external storage while an AsyncTaskDialog shows
 * progress, then hands the copy to a listener. startCopy builds the dialog and opens it with its
 * task, whose doInBackground does the copy and reports percent, and whose onSuccess passes
 * targetFile to the callback. The target folder is wiped before each copy, so earlier copies there
 * are removed.
 */
package com.elvator.filemanager;

import android.app.Activity;
import android.os.Environment;

import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.IAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CopyFileDialog extends AsyncTaskDialog {

    private final File sourceFile;
    private final File targetFile;

    private final CopySuccessListener callback;

    public static void startCopy(Activity activity, File file, CopySuccessListener callback) {
        CopyFileDialog dialog = new CopyFileDialog(activity, file, callback);
        dialog.open("", dialog.task);
    }

    public CopyFileDialog(Activity activity, File file, CopySuccessListener callback) {
        super(activity, null, "操作");
        this.sourceFile = file;
        this.callback = callback;
        // The target is always that hidden folder at the external storage root plus the source's
        // own name, e.g. a source x.txt becomes .dmfilemanager/x.txt there.
        this.targetFile = new File(Environment.getExternalStorageDirectory(), ".dmfilemanager/" + file.getName());
    }

    /**
     * Field initializers run before the constructor body, so task already exists when startCopy
     * passes it to open.
     */
    private final IAsyncTask task = new DefaultAsyncTask() {


        @Override
        public boolean onSuccess() {
            callback.onSuccess(targetFile);
            return true;
        }

        @Override
        public Integer doInBackground(AsyncTaskDialog dialog) {
            int ret = -1;
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(sourceFile);
                File parent = targetFile.getParentFile();
                // The whole folder is deleted and recreated, not just a same-named file.
                if(parent.exists())
                    FileSettings.delete(getContext(), parent);
                parent.mkdirs();

                out = new FileOutputStream(targetFile);

                long totalSize = sourceFile.length();
                int percent = 0;

                byte[] buffer = new byte[1024];
                int readNum = 0;
                long copiedSize = 0;
                while ((readNum = in.read(buffer)) != -1) {
                    out.write(buffer, 0, readNum);
                    copiedSize += readNum;
                    // The product is a long, so large files don't overflow; e.g. 2048 of 4096
                    // bytes copied gives 50.
                    percent = (int) (100 * copiedSize / totalSize);
                    setPercent(percent);
                }
                out.flush();
                in.close();
                out.close();
                // 200 marks success; any exception leaves -1.
                ret = 200;
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
            } finally {
                // Closing again here covers the exception path; closing an already closed file
                // stream has no effect.
                try { if (in != null) in.close(); } catch (Exception ignored) { }
                try { if (out != null) out.close(); } catch (Exception ignored) { }
            }
            return ret;
        }

    };

    public static interface CopySuccessListener {
        public void onSuccess(File resultFile);
    }
}
