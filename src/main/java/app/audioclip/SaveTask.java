/*
 * Background job that exports the clip into a fixed folder on external storage, creating the
 * folder if it is missing. It returns 200 when exportClip succeeds and -1 otherwise. On success it
 * speaks a notice and asks AudioMediaUtil to scan the new file.
 */
package app.audioclip;

import android.os.Environment;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;

import java.io.File;

class SaveTask implements IAsyncTask {
	final SaveNameHandler handler;
	final String fileName;
	File saveDir;
	
	SaveTask(SaveNameHandler handler, String fileName) {
		this.handler = handler;
		this.fileName = fileName;
		saveDir = new File(Environment.getExternalStorageDirectory(), "音乐修剪");
	}
	
	public Integer doInBackground(AsyncTaskDialog dialog) {
		if (!saveDir.isDirectory())
			saveDir.mkdir();
		File dst = new File(saveDir, fileName);
		// The ui is passed as the Context that exportClip expects.
		return handler.editor.exportClip(handler.ui, handler.sourcePath, dst.getAbsolutePath()) ? 200 : -1;
	}

	public void onCanceled() {
	}

	@Override
	public boolean onFail(int result) {
		return false;
	}

	@Override
	public boolean onSuccess() {
		Fusion.syncTTS("文件已保存至储存卡、音乐修剪目录");
		File dst = new File(saveDir, fileName);
		AudioMediaUtil.scanMediaFile(handler.ui, dst.getAbsolutePath());
		return true;
	}
}
