/*
 * Shows one novel's author and description together with a download, progress or read action. The
 * first fillListView pass posts download.do with the novel id, and handleResponse stores the
 * returned download URL. onSuccess then calls refreshStatus, which looks up the download row for
 * that URL, copies its state into the fields and registers a ContentObserver on that row, so each
 * later change reruns refreshStatus and rebuilds the list. Choosing download removes any old row,
 * encodes the URL's file name once and queues a new download; read opens the finished file. Going
 * back unregisters the observer.
 */
package bookstore;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.book.BookContentRead;
import com.elvator.book.BookStoreListActivity;
import com.elvator.book.R;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.dmbook.bean.DataResponse;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.newdmbook.bean.Novel;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import app.menu.StringResCommand;
import app.download.DownloadContract;
import app.download.DownloadClient;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

public class NovelDetailFragment extends CommonListFragment 
		implements AsyncPostDialog.IAsyncPostTask {
	
	private final Novel novel;
	private String downloadUrl;
	/**
	 * -1 means no download row matches the current URL.
	 */
	private int downloadId = -1, downloadStatus;
	/**
	 * Guards against encoding the file name twice when download is chosen again.
	 */
	private boolean downloadUrlEncoded;
	private long totalBytes, currentBytes;
	private String localPath;
	
	private final ContentResolver resolver;
	private ContentObserver observer;
	
	/**
	 * The order here fixes the cursor indices 0 to 4 read in refreshStatus.
	 */
	private final String[] projection = {
			"_id",
			"status", 
			"total_bytes", 
			"current_bytes",
			"hint",
		};
	
	public NovelDetailFragment(CommonListActivity activity, Novel novel) {
		super(activity);
		this.novel = novel;
		resolver = activity.getContentResolver();
	}
	
	private void refreshStatus(){
		Cursor cursor = resolver.query(DownloadContract.allDownloadsUri, 
				projection, "uri=?", 
				new String[]{downloadUrl}, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				downloadId = cursor.getInt(0); 
				downloadStatus = cursor.getInt(1);
				totalBytes = cursor.getLong(2);
				currentBytes = cursor.getLong(3);
				localPath = cursor.getString(4);
			}
			else{
				// No row means the download is gone: the id is reset and the observer dropped so
				// that row is no longer watched.
				downloadId = -1;
				if(observer != null){
					resolver.unregisterContentObserver(observer);
					observer = null;
				}
			}
			cursor.close();
		}
		// An observer is registered at most once per download; the Handler is bound to the calling
		// thread's looper, so onChange runs there.
		if(downloadId != -1 && observer == null){
			observer = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					refreshStatus();
				}
			};
			Uri uri = Uri.withAppendedPath(DownloadContract.allDownloadsUri, String.valueOf(downloadId));
			resolver.registerContentObserver(uri, false, observer);
		}
		// The list model is rebuilt in place from the new state.
		List<BaseItem2> list = getListModel();
		list.clear();
		fillListView(list);
		refreshModel();
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		if(TextUtils.isEmpty(downloadUrl)){
			AsyncPostDialog dlg = new AsyncPostDialog(mActivity, null, 
					"加载");
			dlg.setHeader("id", String.valueOf(novel.getId()));
			dlg.request(ApiUrl.buildUrl("download.do"), this);
		}
		else{
			String author = novel.getAuthor();
			if(!TextUtils.isEmpty(author)){
				items.add(new StringResCommand(R.string.author, mActivity, author));
			}
			String description = novel.getRemark();
			if(TextUtils.isEmpty(description))
				description = "尚未添加";
			items.add(new StringResCommand(R.string.introduction, mActivity, description));
			
			// No row offers download; status 200 offers read only if the stored file still exists;
			// 400 to 599 counts as failed and offers download again; any other status is in
			// progress.
			if(downloadId == -1)
				items.add(new StringResCommand(R.string.download, mActivity));
			else if(downloadStatus == 200){
				// hint is the file URI the download list stored, already encoded
				if(new File(URI.create(localPath)).exists())
					items.add(new StringResCommand(R.string.read, mActivity));
				else
					items.add(new StringResCommand(R.string.download, mActivity));
			}
			else if(downloadStatus >= 400 && downloadStatus < 600)
				items.add(new StringResCommand(R.string.download, mActivity));
			else{
				String progress = "0%";
				if(totalBytes > 0)
					progress = (int)(currentBytes * 100 / totalBytes) + "%";
				items.add(new StringResCommand(R.string.download_ing, mActivity, progress));
			}
		}
	}

	@Override
	public String getPromptText() {
		return "小说：" + novel.getName() + "详细信息列表";
	}

	@Override
	public int handleResponse(String response) throws Exception {
		DataResponse<String> novelResponse = JSON.parseObject(response, new TypeReference<DataResponse<String>>(){});
		downloadUrl = novelResponse.getObject();
		// A newly received URL is raw, so the encoded flag is reset.
		downloadUrlEncoded = false;
		// An empty URL returns -1 in place of the server's code.
		if(TextUtils.isEmpty(downloadUrl))
			return -1;
		else
			return novelResponse.getCode();
	}

	@Override
	public boolean onSuccess() {
		refreshStatus();
		refreshListView();
		return true;
	}

	@Override
	public boolean onFail() {
		mActivity.back();
		return false;
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		if(cmdItem.cmdStrId == R.string.introduction){
			// The editor is skipped when the remark equals the placeholder text.
			if(TextUtils.equals("尚未添加", novel.getRemark()))
				return;
			ContentDetailEditor.startWithContent(mActivity, novel.getRemark(), "");
		}
		else if (cmdItem.cmdStrId == R.string.download) {
			// An existing row is removed first, so a failed or deleted download starts over.
			if(downloadId != -1)
				new DownloadClient(resolver, mActivity.getPackageName()).remove(downloadId);
			// Only the part after the last slash is encoded: "dir/my book.txt" becomes
			// "dir/my+book.txt", since URLEncoder turns spaces into plus signs.
			int splitPos = downloadUrl.lastIndexOf("/");
			if(splitPos > 0 && !downloadUrlEncoded){
				String path = downloadUrl.substring(0, splitPos + 1);
				downloadUrl =  path + URLEncoder.encode(downloadUrl.substring(splitPos + 1));
				downloadUrlEncoded = true;
			}
			BookStoreListActivity.addToDownloadList(mActivity, downloadUrl, novel.getName(), novel.getName() + ".txt", "示例书库");
			// Refreshing right away picks up the new row and registers its observer.
			refreshStatus();
		}
		else if(cmdItem.cmdStrId == R.string.read){
			// The stored hint is a file URI, so it is converted to a filesystem path before
			// opening.
			File path = new File(URI.create(localPath));
			BookContentRead.openBook(mActivity, path.getAbsolutePath());
		}
	}

	@Override
	public boolean isBackConfirm() {
		// Stops further refreshStatus calls once the user leaves this screen.
		if(observer != null)
			resolver.unregisterContentObserver(observer);
		return super.isBackConfirm();
	}
}
