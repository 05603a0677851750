package com.elvator.music;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Playlists;
import android.text.InputType;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.music.baidu.BaiduMainActivity;
import com.elvator.music.qq.MainAllSearchActivity;
import com.elvator.music.qq.QQMainActivity;
import com.elvator.music.qq.WangyiyunMusicActivity;
import com.elvator.music.syncv1.Syncv1Activity;
import com.elvator.music.yc.YcMainActivity;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.function.IntConsumer;

import permission.PermissionCallback;
import permission.PermissionDenial;
import permission.PermissionRequest;

/**
 * 音乐主界面：本地歌曲、文件夹、搜索、播放列表、播放历史、在线音乐、下载管理、备份恢复和音乐设置。
 */
public class MusicList extends MusicCommonListActivity {

	private static final int[] mainMenuIds = { R.string.localsongs, R.string.localsongsdir, R.string.localsongsearch,
			R.string.playlist, R.string.playhistory, R.string.netmusiclib, R.string.downloadmanager, R.string.musicbackup,
			R.string.musicsettings };

	private final CommonListFragment mainMenu = new CommonListFragment(this) {
		@Override
		public void fillListView(List<BaseItem2> items) {
			for (int id : mainMenuIds) {
				items.add(new CommandItem(id, getString(id)));
			}
		}

		@Override
		public String getPromptText() {
			return getString(R.string.app_name_music) + "主界面";
		}

		@Override
		public void onCmdItemClicked(CommandItem item) {
			int id = item.cmdStrId;
			if (id == R.string.localsongs) {
				LocalMusicRepository.loadAllSongs(MusicList.this);
				enter(new SongsFragment(getString(R.string.allsongview), LocalMusicRepository.localSongs, -1L));
			} else if (id == R.string.localsongsdir) {
				enter(new FoldersFragment());
			} else if (id == R.string.localsongsearch) {
				InputDialog.openInput(this, getString(R.string.input_searchword), null, InputType.TYPE_CLASS_TEXT,
						InputDialog.DefaultValidator, MusicList.this::searchSongs);
			} else if (id == R.string.playlist) {
				enter(new PlaylistsFragment());
			} else if (id == R.string.playhistory) {
				startActivity(new Intent(MusicList.this, PlayHistoryActivity.class));
			} else if (id == R.string.netmusiclib) {
				enter(netMusicMenu);
			} else if (id == R.string.downloadmanager) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(getPackageName(), "com.elvator.music.downloadmanager.DownloadMainActivity"));
				startActivity(intent);
			} else if (id == R.string.musicbackup) {
				openBackup();
			} else if (id == R.string.musicsettings) {
				enter(new SettingsFragment());
			}
		}
	};

	private final int[] netMusicIds = { R.string.netradiolib, R.string.qqmusic, R.string.baidumusic, R.string.ycmusic,
			R.string.wangyiyunmusic, R.string.all_search };
	private final Class<?>[] netMusicScreens = { NetMusicActivity.class, QQMainActivity.class, BaiduMainActivity.class,
			YcMainActivity.class, WangyiyunMusicActivity.class, MainAllSearchActivity.class };

	private final CommonListFragment netMusicMenu = new CommonListFragment(this) {
		@Override
		public void fillListView(List<BaseItem2> items) {
			for (int i = 0; i < netMusicIds.length; i++) {
				items.add(new CommandItem(i, getString(netMusicIds[i])));
			}
		}

		@Override
		public String getPromptText() {
			return getString(R.string.netmusiclib) + "界面";
		}

		@Override
		public void onCmdItemClicked(CommandItem item) {
			startActivity(new Intent(MusicList.this, netMusicScreens[item.cmdStrId]));
		}
	};

	private void searchSongs(String keyword) {
		if (LocalMusicRepository.searchSongs(this, keyword) == 0) {
			SpeakManager.getInstance().speakPriorityDefault(getString(R.string.searchisnull));
		} else {
			enter(new SongsFragment(getString(R.string.searchresultview), LocalMusicRepository.localSongs, -1L));
		}
	}

	/**
	 * 云备份需先登录，登录成功后进入备份恢复界面。
	 */
	private void openBackup() {
		NewDAuth.getInstance().loginCloud(this, getPackageName(), new IDAuthTask() {
			@Override
			public int runAfter(Context owner, AsyncTaskDialog dialog, String userId) {
				return 200;
			}

			@Override
			public void postTask(Context owner, int retcode, String errMsg) {
				if (retcode != 200) {
					if (!Fusion.isEmpty(errMsg)) {
						Fusion.syncForceTTS(errMsg);
					}
					return;
				}
				owner.startActivity(new Intent(owner, Syncv1Activity.class));
			}
		});
	}

	/**
	 * 歌曲列表：单击播放，再次单击同一首进入播放界面，右滑进入歌曲菜单。
	 */
	class SongsFragment extends MusicCommonListFragment {
		private final String title;
		private final List<LocalSongItem> songs;
		private final long listId;
		private int lastPlayIndex = -1;

		SongsFragment(String title, List<LocalSongItem> songs, long listId) {
			super(MusicList.this);
			this.title = title;
			this.songs = songs;
			this.listId = listId;
		}

		@Override
		public void fillListView(List<BaseItem2> items) {
			items.addAll(songs);
		}

		@Override
		public String getPromptText() {
			return title + "，共" + songs.size() + "首歌曲";
		}

		@Override
		public void onDataItemClicked(BaseItem2 item) {
			int index = songs.indexOf(item);
			if (lastPlayIndex != index || !openPlayUiIfPlaying()) {
				MusicSessionManager.getInstance().setPendingItems(songs, listId);
				MusicPlayService.start(MusicList.this, index);
			}
			lastPlayIndex = index;
		}

		@Override
		public void onRightFling() {
			int selected = mListView.getSelectedPosition();
			if (selected != -1 && mItemList.get(selected) instanceof LocalSongItem) {
				MusicSessionManager.getInstance().setPendingItems(songs, listId);
				MusicPlayMenu.start(MusicList.this, songs.indexOf(mItemList.get(selected)));
			} else {
				Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
			}
		}
	}

	class FoldersFragment extends CommonListFragment {
		FoldersFragment() {
			super(MusicList.this);
		}

		@Override
		public void fillListView(List<BaseItem2> items) {
			LocalMusicRepository.loadFolders(MusicList.this);
			items.addAll(LocalMusicRepository.folders);
		}

		@Override
		public String getPromptText() {
			return getString(R.string.songdirsview);
		}

		@Override
		public void onDataItemClicked(BaseItem2 item) {
			LocalMusicRepository.FolderItem folder = (LocalMusicRepository.FolderItem) item;
			enter(new SongsFragment(folder.displayName, folder.songs, -2L));
		}
	}

	/**
	 * 播放列表：第一项新建，其余每项为一个播放列表，id 为其媒体库 _ID。
	 */
	class PlaylistsFragment extends CommonListFragment {
		PlaylistsFragment() {
			super(MusicList.this);
		}

		@Override
		public void fillListView(List<BaseItem2> items) {
			items.add(new CommandItem(-1, getString(R.string.createplaylist)));
			Cursor cursor = getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI,
					new String[] { Playlists._ID, Playlists.NAME }, null, null, Playlists.NAME);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					items.add(new CommandItem(cursor.getInt(0), cursor.getString(1)));
				}
				cursor.close();
			}
		}

		@Override
		public String getPromptText() {
			return getString(R.string.playlistview);
		}

		@Override
		public void onCmdItemClicked(CommandItem item) {
			if (item.cmdStrId == -1) {
				startActivity(new Intent(MusicList.this, CreatePlaylist.class));
			} else {
				enter(new PlaylistFragment(item.cmdStrId, item.cmdStr));
			}
		}
	}

	/**
	 * 一个播放列表的操作：播放、查看歌曲、添加歌曲、移除歌曲、删除播放列表。
	 */
	class PlaylistFragment extends CommonListFragment {
		private final long playlistId;
		private final String name;

		PlaylistFragment(long playlistId, String name) {
			super(MusicList.this);
			this.playlistId = playlistId;
			this.name = name;
		}

		@Override
		public void fillListView(List<BaseItem2> items) {
			for (int id : new int[] { R.string.playplaylist, R.string.viewplaylist, R.string.addtoplaylist,
					R.string.deletefromplaylist, R.string.deleteplaylist }) {
				items.add(new CommandItem(id, getString(id)));
			}
		}

		@Override
		public String getPromptText() {
			return name + getString(R.string.playlistoptview);
		}

		@Override
		public void onCmdItemClicked(CommandItem item) {
			int id = item.cmdStrId;
			if (id == R.string.addtoplaylist) {
				LocalMusicRepository.loadAllSongs(MusicList.this);
				selectSongs(1);
				return;
			} else if (id == R.string.deleteplaylist) {
				ConfirmDialog.open(MusicList.this, "确定要删除播放列表" + name + "吗？", this::deletePlaylist);
				return;
			}
			// 其余操作都需要列表中的歌曲
			if (LocalMusicRepository.loadPlaylistSongs(MusicList.this, playlistId) == 0) {
				SpeakManager.getInstance().speakPriorityDefault("播放列表中没有歌曲");
			} else if (id == R.string.playplaylist) {
				MusicSessionManager.getInstance().setPendingItems(LocalMusicRepository.localSongs, playlistId);
				MusicPlayService.start(MusicList.this, 0);
			} else if (id == R.string.viewplaylist) {
				enter(new SongsFragment(name, LocalMusicRepository.localSongs, playlistId));
			} else if (id == R.string.deletefromplaylist) {
				selectSongs(2);
			}
		}

		private void selectSongs(int mode) {
			Intent intent = new Intent(MusicList.this, MusicSelectActivity.class);
			intent.putExtra("mode", mode);
			intent.putExtra("playlistId", playlistId);
			startActivity(intent);
		}

		private void deletePlaylist(boolean confirmed) {
			if (!confirmed) {
				return;
			}
			getContentResolver().delete(Playlists.EXTERNAL_CONTENT_URI, Playlists._ID + "=?",
					new String[] { String.valueOf(playlistId) });
			// 正在播放该列表时停止播放
			if (MusicSessionManager.getInstance().getPlayerControl() != null) {
				MusicSessionManager.getInstance().getPlayerControl().stopIfPlaylist(playlistId);
			}
			Fusion.syncForceTTS("删除成功");
			back();
		}
	}

	/**
	 * 音乐设置：开关项单击切换，多选项进入选择列表。
	 */
	class SettingsFragment extends CommonListFragment {
		private final int[] formatIds = { R.string.showallformat, R.string.showmp3 };
		private final int[] sizeIds = { R.string.showallsize, R.string.show05m, R.string.show1m, R.string.show15m };
		// 下标即 save_history_mode 的值
		private final int[] historyIds = { R.string.save_all, R.string.save_net_only, R.string.save_local_only, R.string.save_none };

		SettingsFragment() {
			super(MusicList.this);
		}

		@Override
		public void fillListView(List<BaseItem2> items) {
			MusicSettings settings = MusicSettings.getInstance();
			add(items, R.string.allsongfilter, getString(formatIds[settings.getAllSongFilter() - 1]) + "，" + getString(sizeIds[settings.getAllSongFilterBySize() - 1]));
			add(items, R.string.song_orderby_display_name, onOff(settings.isSongOrderByDisplayName()));
			add(items, R.string.reportmusicnameinswicth, onOff(settings.isReportSongNameOnSwitch()));
			add(items, R.string.yyy_nextsong, onOff(settings.isFeatureOpen()));
			add(items, R.string.yyy_vibrate, onOff(settings.isVibrateOpen()));
			add(items, R.string.save_history_mode, getString(historyIds[settings.getSaveHistoryMode()]));
			add(items, R.string.autosleepsetting, getString(MusicPlayService.sleepLabels[settings.getAutoSleepIndex()]));
		}

		private void add(List<BaseItem2> items, int id, String value) {
			items.add(new CommandItem(id, getString(id), value));
		}

		private String onOff(boolean open) {
			return getString(open ? R.string.open : R.string.close);
		}

		@Override
		public String getPromptText() {
			return getString(R.string.musicsettings) + "界面";
		}

		@Override
		public void onCmdItemClicked(CommandItem item) {
			MusicSettings settings = MusicSettings.getInstance();
			int id = item.cmdStrId;
			if (id == R.string.allsongfilter) {
				enter(new CommonListFragment(MusicList.this) {
					@Override
					public void fillListView(List<BaseItem2> items) {
						add(items, R.string.formatfilter, getString(formatIds[settings.getAllSongFilter() - 1]));
						add(items, R.string.sizefilter, getString(sizeIds[settings.getAllSongFilterBySize() - 1]));
					}

					@Override
					public String getPromptText() {
						return getString(R.string.allsongfilter_view);
					}

					@Override
					public void onCmdItemClicked(CommandItem item) {
						if (item.cmdStrId == R.string.formatfilter) {
							choose(R.string.formatfilter_view, formatIds, index -> settings.setAllSongFilter(index + 1));
						} else {
							choose(R.string.sizefilter_view, sizeIds, index -> settings.setAllSongFilterBySize(index + 1));
						}
					}
				});
			} else if (id == R.string.save_history_mode) {
				choose(R.string.save_history_mode, historyIds, settings::setSaveHistoryMode);
			} else if (id == R.string.autosleepsetting) {
				choose(R.string.autosleepsetting, MusicPlayService.sleepLabels, index -> {
					settings.setAutoSleepIndex(index);
					MusicSessionManager.PlayerControl control = MusicSessionManager.getInstance().getPlayerControl();
					if (control != null && control.isPlaying()) {
						control.restartAutoSleep();
					}
				});
			} else if (id == R.string.song_orderby_display_name) {
				toggle(item, "song_orderby_display_name", settings.isSongOrderByDisplayName());
			} else if (id == R.string.reportmusicnameinswicth) {
				toggle(item, "reportmusicnameinswicth", settings.isReportSongNameOnSwitch());
			} else if (id == R.string.yyy_nextsong) {
				toggle(item, "YYY_Open", settings.isFeatureOpen());
			} else if (id == R.string.yyy_vibrate) {
				toggle(item, "YYYvibrate_Open", settings.isVibrateOpen());
			}
		}

		private void toggle(CommandItem item, String key, boolean open) {
			MusicSettings.getInstance().putBoolean(key, !open);
			Fusion.syncForceTTS(item.cmdStr + onOff(!open));
			refreshListView();
		}

		/**
		 * 选择列表：选中项的下标交给 onChosen，设置后返回上一级。
		 */
		private void choose(int promptId, int[] labelIds, IntConsumer onChosen) {
			enter(new CommonListFragment(MusicList.this) {
				@Override
				public void fillListView(List<BaseItem2> items) {
					for (int i = 0; i < labelIds.length; i++) {
						items.add(new CommandItem(i, getString(labelIds[i])));
					}
				}

				@Override
				public String getPromptText() {
					return getString(promptId);
				}

				@Override
				public void onCmdItemClicked(CommandItem item) {
					onChosen.accept(item.cmdStrId);
					Fusion.syncForceTTS("设置成功");
					back();
				}
			});
		}
	}

	/**
	 * 从播放界面、歌曲菜单或新建播放列表返回时，按当前数据重建本级列表。
	 */
	@Override
	protected void onResume() {
		if (getCurrentFragment() != null) {
			getCurrentFragment().doSomethingWithItemList();
		}
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enter(mainMenu);

		String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };
		PermissionRequest.with(this).permissions(permissions).request(110, new PermissionCallback() {
			@Override
			public void onAllowed() {
			}

			@Override
			public void onRefused(PermissionDenial denial) {
				if (!PermissionRequest.isGranted(MusicList.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					ConfirmDialog.open(MusicList.this, "检测到未正确配置读写储存卡权限。您需要从权限管理中选择读写储存卡权限并允许。", "去设置", isConfirm -> {
						if (isConfirm) {
							DeviceInfo2.openAppSettings(MusicList.this);
						}
						finish();
					});
				}
			}
		});
	}
}
