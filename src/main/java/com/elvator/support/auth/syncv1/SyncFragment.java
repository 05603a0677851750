package com.elvator.support.auth.syncv1;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * "立即备份" and the user's cloud backups of one type, newest first; a backup item restores it.
 */
public class SyncFragment extends CommonListFragment {
	private final SyncType syncType;
	private final IOnRecoverHandler onRecover;
	private final IOnBackupHandler onBackup;
	/** null until the list has been fetched from the server. */
	private List<SyncFile> files;

	public SyncFragment(CommonListActivity activity, SyncType syncType, IOnRecoverHandler onRecover, IOnBackupHandler onBackup) {
		super(activity);
		this.syncType = syncType;
		this.onRecover = onRecover;
		this.onBackup = onBackup;
	}

	@Override
	public String getPromptText() {
		return "云同步";
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		items.add(new CommandItem(0, "立即备份", "将本机数据备份到云端"));
		if (files == null) {
			load();
		} else {
			items.addAll(files);
		}
	}

	void reload() {
		files = null;
		refreshFragment();
	}

	private void load() {
		final List<SyncFile> loaded = new ArrayList<>();
		AsyncTaskDialog.open(mActivity, null, "获取云端备份", new IAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				try {
					loaded.addAll(Sync.query(mActivity, NewDAuth.getInstance().getAuthToken(), syncType));
					return 200;
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}

			@Override
			public boolean onSuccess() {
				files = loaded;
				refreshFragment();
				if (files.isEmpty()) {
					Fusion.syncForceTTS("云端还没有备份");
				}
				return true;
			}

			@Override
			public boolean onFail(int code) {
				files = loaded;
				refreshFragment();
				Fusion.syncForceTTS("获取云端备份失败,请您稍后再试");
				return true;
			}

			@Override
			public void onCanceled() {
				files = loaded;
			}
		});
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		onBackup.run(syncType);
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		onRecover.run((SyncFile) item);
	}
}
