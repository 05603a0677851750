/*
 * Shows a spoken, level-based action menu for one track taken from the music session's pending
 * item list, then carries out the chosen action: play control, seeking, downloads, sharing,
 * lyrics, ringtone, playlists, speed, sleep timer and play history. setupMenu finds the item at
 * the intent's position and picks one of five menu id arrays by item type. It then pushes the
 * first level, whose list menuRefresher rebuilds and whose clicks menuClickListener dispatches.
 * Sub-choices open as further levels or CommonListFragment screens, and confirmation dialogs
 * report back through onActivityResult by request code. Downloads go through downloadItemToDir,
 * enqueueDownload and addDownloadTask, which share the downloadMode, downloadNotified and
 * saveDownloads fields; these must be set before a download starts.
 */
package com.elvator.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import app.audioclip.AudioMediaUtil;
import app.download.DownloadClient;
import app.download.DownloadClient.DownloadRequest;
import app.download.DownloadContract;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.ContentDetailView;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.music.MusicPlayUI.LaunchMode;
import com.elvator.music.MusicSessionManager.PlayerControl;
import com.elvator.music.MusicSessionManager.PlaylistListener;
import com.elvator.music.bean.PlayHistoryItem;
import com.elvator.music.dmlive.BaseItemListFragment;
import com.elvator.music.dmlive.BaseItemPlaylist;
import com.elvator.music.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.music.entity.SongItem;
import com.elvator.music.post.DataResponseIAsyncPostTask;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.music.qq.MainAllSearchActivity;
import com.elvator.music.qq.MainSongNextPageLoader;
import com.elvator.music.qq.SongListFragment;
import com.elvator.game.DTO.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.github.kevinsawicki.http.HttpRequest;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicPlayMenu extends MusicCommonListActivity implements PlaylistListener {
	private static final String TAG = "MusicPlayMenu";
	/**
	 * Set to 3 by readIntentItem for every accepted item type; buildSongInfo and downloadAll act
	 * only when it is 3.
	 */
	private int playType = 0;
	/**
	 * Index into MusicSessionManager's pending item list; it picks the item this menu acts on and
	 * is passed again when playback is started.
	 */
	private int startPosition;
	/**
	 * At most one of songItem, baseItem and localItem is non-null after readIntentItem, and that
	 * choice decides the menu array and how each action finds its link or file.
	 */
	private SongItem songItem;
	private BaseItem baseItem;
	private LocalSongItem localItem;
	/**
	 * Non-null only when the intent carried a serialized history entry; it shows the history
	 * delete entries and hides delete and download-all.
	 */
	private PlayHistoryItem historyItem;
	private PlayHistoryDbHelper historyDb;
	private boolean fromPlayUi = false;

	/**
	 * The raw object from the pending list at startPosition, kept untyped so downloadItem can
	 * route it by its runtime type.
	 */
	private Object currentObject;


	private boolean pendingFlag = false;
	/**
	 * 1 means a single download, spoken and followed by a level back each time; 2 means a batch,
	 * spoken once per batch through downloadNotified.
	 */
	private int downloadMode;
	
	/**
	 * Opens the menu in plain mode, so the play-UI-only entries are left out when the item is none
	 * of the three known types.
	 */
	public static void start(Activity mActivity, int startPosition) {
		startInUiMode(mActivity, startPosition, false);
	}

	/**
	 * Serializes the history entry to JSON in the extras; setupMenu parses it back and opens the
	 * history database only in that case.
	 */
	public static void startWithHistory(Activity mActivity, int startPosition, PlayHistoryItem item) {
		Intent intent = new Intent(mActivity, MusicPlayMenu.class);
		intent.putExtra("positiontoplay", startPosition);
		intent.putExtra("playHistoryItem", JSON.toJSONString(item));
		mActivity.startActivity(intent);
	}
	
	/**
	 * The boolean extra makes setupMenu pick playUiMenuIds for untyped items and makes the
	 * refresher leave out the entry that leads back to the play screen.
	 */
	public static void startInUiMode(Activity mActivity, int startPosition, boolean fromPlayUi) {
		Intent intent = new Intent(mActivity, MusicPlayMenu.class);
		intent.putExtra("positiontoplay", startPosition);
		intent.putExtra("playUI_Enter", fromPlayUi);
		mActivity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupMenu();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is needed because setupMenu and readIntentItem read getIntent(); without it
		// they would keep seeing the old extras.
		super.onNewIntent(intent);
		setIntent(intent);
		
		// reset level for onNewIntent
		mCurrentLevel = 0;
		// Rebuilds the menu from level 0 so the new item replaces the old one instead of stacking
		// above it.
		setupMenu();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume so playlist changes reach onPlaylistChanged; onDestroy clears
		// the registration.
		MusicSessionManager.getInstance().setPlaylistListener(this);
	}
		
	private void setupMenu() {
		// Clears the shared session holder first, then reads the item. The menu arrays below
		// depend on which item field readIntentItem filled, so readIntentItem must come before the
		// menu is chosen.
		resetPlayer();
		readIntentItem();

		MusicSessionManager.getInstance().setPlaylistPath(null);
		
		fromPlayUi = getIntent().getBooleanExtra("playUI_Enter", false);
		
		// The order matters: song, then online, then local item, with the two generic arrays used
		// only when none matched.
		if (songItem != null)
			currentMenuIds = songMenuIds;
		else if (baseItem != null)
			currentMenuIds = onlineMenuIds;
		else if (localItem != null)
			currentMenuIds = localMenuIds;
		else
			currentMenuIds = fromPlayUi ? playUiMenuIds : defaultMenuIds;
		
		String historyJson = getIntent().getStringExtra("playHistoryItem");
		// Reset on each call so an intent from onNewIntent without history extras does not keep
		// the previous entry.
		historyItem = null;
		if (!TextUtils.isEmpty(historyJson)) {
			historyItem = com.alibaba.fastjson.JSON.parseObject(historyJson, PlayHistoryItem.class);
			historyDb = new PlayHistoryDbHelper(this);
		}
		
		// menuRefresher is passed twice, once for building and once for refreshing the list, so
		// both paths produce the same filtered entries.
		ListTouchFormActivity.LevelInfo levelOne = new ListTouchFormActivity.LevelInfo(null, menuClickListener, menuRefresher, menuRefresher);
		levelOne.setStrings(getString(R.string.musicoperateview),
				getString(R.string.musicoperateview) + "，该界面是个列表界面,包含试听和下载,查看歌词3个选项，选中并点击，试听、下载歌曲或查看歌词");
		notifyNewLevelEnter(this, levelOne);
	}
	
	

	/**
	 * Candidate entries per item type as string resource ids. Each id is both the command id and
	 * the shown label, and menuRefresher can still drop some of them depending on state.
	 */
	int[] defaultMenuIds;
	int[] playUiMenuIds;
	int[] songMenuIds;
	int[] onlineMenuIds;
	int[] localMenuIds;
	private int[] currentMenuIds;
	{
		defaultMenuIds = new int[] { R.string.download_this_song, 
				R.string.download_all_songs, R.string.share_song_link, R.string.copy_song_link, 
				R.string.look_all_song_by_singer, R.string.look_lyc, R.string.copy_lyc };
		playUiMenuIds = new int[] {R.string.download_this_song, 
				R.string.download_all_songs, R.string.share_song_link, R.string.copy_song_link, 
				R.string.look_all_song_by_singer, R.string.look_lyc, R.string.copy_lyc, R.string.auto_pause, R.string.musicplaymode};
		songMenuIds = new int[] { R.string.download_this_song, 
				R.string.download_all_songs, R.string.open_album, R.string.tobe_ringtone, 
				R.string.time_jump, R.string.position_jump, R.string.share_song_link, R.string.copy_song_link,
				R.string.look_all_song_by_singer, R.string.auto_pause, R.string.musicplaymode};
		onlineMenuIds = new int[] { 
				R.string.download_this_song, R.string.download_all_songs, R.string.open_album, R.string.tobe_ringtone, 
				R.string.time_jump, R.string.position_jump, R.string.share_song_link, R.string.copy_song_link, 
				R.string.look_lyc, R.string.copy_lyc,
				R.string.auto_pause, R.string.musicplaymode};
		localMenuIds = new int[] { 
				R.string.multiple_speed_play, R.string.enter_playlist, R.string.open_dir, R.string.time_jump, 
				R.string.position_jump, R.string.tobe_ringtone,R.string.delete,
				R.string.clip,R.string.auto_pause, R.string.musicplaymode, R.string.ab_rereading};
	}

	/**
	 * Rebuilds mItemList from scratch each time: an optional play/pause row for the current player
	 * item, then the filtered ids of currentMenuIds, then the history entries, then an entry to
	 * return to the play screen.
	 */
	ListTouchFormActivity.ItemListPreparer menuRefresher = new ListTouchFormActivity.ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			PlayerControl playerControl = MusicSessionManager.getInstance().getPlayerControl();
			PlayableSource pendingItem = null;
			
			// No player control means no play/pause row, and pendingItem stays null, which also
			// hides both jump entries below.
			if (playerControl != null) {
				pendingItem = playerControl.getCurrentItem();
				
				if (pendingItem != null)
					mItemList
							.add(new CommandItem(R.string.switch_playstate,
									playerControl.isPlaying() ? "暂停" : "继续播放",
											pendingItem.getName()));
			}

			// Each branch either fills in the entry's current setting as its description or uses
			// continue to leave the entry out.
			for (int currentMenuId : currentMenuIds) {
				CommandItem ni = new CommandItem(currentMenuId, getString(currentMenuId));
				
				if (currentMenuId == R.string.multiple_speed_play) {
					int speedIndex = MusicSettings.getInstance().getPlaySpeed();
					// The stored speed is an index into PlaySpeed.values(), the same index
					// chooseSpeed saves.
					ni.cmdDes = PlaySpeed.values()[speedIndex].getName();
				} else if (currentMenuId == R.string.auto_pause) {
					int timerIndex = MusicSettings.getInstance().getAutoSleepIndex();
					// The stored sleep value is an index into MusicPlayService.sleepLabels, the
					// same index timerClickListener saves.
					ni.cmdDes = getString(MusicPlayService.sleepLabels[timerIndex]);
				} else if (currentMenuId == R.string.clip) {
					// The clip entry exists only in localMenuIds, so localItem is set here; the
					// entry is dropped when the file has no audio track.
					if (!AudioMediaUtil.hasAudioTrack(localItem.data)) continue;
				} else if (currentMenuId == R.string.look_lyc || currentMenuId == R.string.copy_lyc) {
					String method = baseItem == null ? null : baseItem.getMethod();
					// Lyrics are offered only for online items whose method string contains the
					// marker checked here; every other item skips both lyric entries.
					if (method == null || !method.contains("KuWoMusic")) continue;
				} else if (currentMenuId == R.string.open_album) {
					if (songItem == null && baseItem == null) continue;
					// The album entry needs a song or online item and also a history entry, so it
					// is left out in every other case.
					if (historyItem == null) continue;
				} else if (currentMenuId == R.string.time_jump || currentMenuId == R.string.position_jump) {
					if (pendingItem == null) continue;
				} else if (currentMenuId == R.string.delete || currentMenuId == R.string.download_all_songs) {
					if (historyItem != null) continue;
				} else if (currentMenuId == R.string.musicplaymode) {
					// Modes 1 to 4 map to the four loop labels that the play-mode picker also
					// saves. Any other stored value leaves the description unset, and the default
					// when nothing is stored is 1.
					int playMode = MusicSettings.getInstance().getIntPref("music_play_mode", 1);
					
					switch (playMode) {
					case 1:
						ni.cmdDes = getString(R.string.allloop);
						break;
					case 2:
						ni.cmdDes = getString(R.string.alllooprandom);
						break;
					case 3:
						ni.cmdDes = getString(R.string.singleloop);
						break;
					case 4:
						ni.cmdDes = getString(R.string.singlesong);
						break;
					}
				} 
				mItemList.add(ni);
			}
			// History actions are added after the regular entries. Deleting together with the file
			// is offered only for local items because only they have a file path.
			if (historyItem != null) {
				mItemList.add(new CommandItem(R.string.playhistory_delete, getString(R.string.playhistory_delete)));
				if (localItem != null)
					mItemList.add(new CommandItem(R.string.playhistory_delete_with_file, getString(R.string.playhistory_delete_with_file)));
				mItemList.add(new CommandItem(R.string.playhistory_clear, getString(R.string.playhistory_clear)));
			}
			
			// playerControl is non-null here because pendingItem was only set through it.
			if (!fromPlayUi && pendingItem != null && playerControl.isPlaying()) {
				mItemList.add(new CommandItem(R.string.musicui, "进入播放界面"));
			}
		}
	};

	/**
	 * Dispatches on the clicked entry's string id. Ids that no menu array adds, such as page_jump
	 * or song_info, can only be reached if such entries are present in the list.
	 */
	AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int cmdStrId = ((CommandItem) mItemList.get(position)).cmdStrId;
			// Cleared on every click, so only downloadForRingtone's own path downloads with the
			// ringtone flag set.
			saveDownloads = false;
			
			if (cmdStrId == R.string.page_jump) {
				setResult(RESULT_OK);
				finish();
			} else if (cmdStrId == R.string.song_info) {
				String content = buildSongInfo();
				
				if (content != null) {
					Intent intent = new Intent(MusicPlayMenu.this, ContentDetailView.class);
					intent.putExtra("ContentDetail", content);
					intent.putExtra("TextSize", 20);
					MusicPlayMenu.this.startActivity(intent);
				} else {
					SpeakManager.getInstance().speakPriorityDefault("没有获得该歌曲的信息！");
				}
			} else if (cmdStrId == R.string.play || cmdStrId == R.string.audition) {
				// The player screen receives the same position, so it starts the item this menu
				// was opened for.
				Intent playIntent = new Intent(MusicPlayMenu.this, MusicPlayUI.class);
				playIntent.putExtra("positiontoplay", startPosition);
				MusicPlayMenu.this.startActivity(playIntent);
			} else if (cmdStrId == R.string.share_song_link) {
				shareSong();
			} else if (cmdStrId == R.string.copy_song_link) {
				String link = null;
				// Song items give their download link and online items their download URL; local
				// items have neither, so copying reports failure.
				if (songItem != null)
					link = songItem.getDownloadLink();
				else if (baseItem != null)
					link = baseItem.getDownloadUrl();
				
				if (link == null) {
					SpeakManager.getInstance().speakPriorityDefault("复制失败，获取不到链接");
				} else {
					copyToClipboard("link", link);
				}
			} else if (cmdStrId == R.string.download_this_song) {
				// Downloads only currentObject. Mode 1 makes addDownloadTask announce and go back
				// a level right away.
				downloadMode = 1;
				downloadItem(currentObject, -1);
			} else if (cmdStrId == R.string.download_all_songs) {
				Intent intent = new Intent(MusicPlayMenu.this, DialogActivity.class);
				intent.putExtra("PromptString", "此操作将会下载本页所有曲目，这将耗费您的手机流量，建议在连接WiFi情况下使用此功能。您是否确定下载？");
				// Request code 3 asks for the current page only; onActivityResult passes
				// fromOnline as false for it.
				startActivityForResult(intent, 3);
			} else if (cmdStrId == R.string.download_all_tracks) {
				Intent intent = new Intent(MusicPlayMenu.this, DialogActivity.class);
				intent.putExtra("PromptString", "此操作将会下载专辑内所有声音，这将耗费您的手机流量，建议在连接WiFi情况下使用此功能。您是否确定下载？");
				// Request code 2 also fetches further pages of the online playlist, because
				// onActivityResult passes fromOnline as true for it.
				startActivityForResult(intent, 2);
			} else if (cmdStrId == R.string.look_lyc || cmdStrId == R.string.copy_lyc) {
				loadLyric(cmdStrId == R.string.copy_lyc);
			} else if (cmdStrId == R.string.look_all_song_by_singer) {
				// Reads songItem directly, so this entry relies on being listed only in menus used
				// when songItem is set.
				String singer = songItem.getSinger();
				if (TextUtils.isEmpty(singer)) {
					SpeakManager.getInstance().speakDefault("没有获得该歌手的歌曲");
				} else {
					searchSinger(singer);
				}
			} else if (cmdStrId == R.string.multiple_speed_play) {
				chooseSpeed();
			} else if (cmdStrId == R.string.enter_playlist) {
				addToPlaylist();
			} else if (cmdStrId == R.string.auto_pause) {
				// The sleep label array itself is the list, so a clicked row's position is the
				// index stored as the sleep setting.
				ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(MusicPlayService.sleepLabels, timerClickListener, null, null);
				levelInfo.setStrings(getString(R.string.auto_sleep_time_w), getString(R.string.auto_sleep_time_w)+"，该界面是个列表界面，每一项为一个睡眠时间项，选中并点击，设置音乐定时睡眠时间");
				notifyNewLevelEnter(MusicPlayMenu.this, levelInfo);
			} else if (cmdStrId == R.string.tobe_ringtone) {
				// Writing the system ringtone needs the write-settings permission. If it is
				// missing, the user is sent to the settings screen, and onActivityResult with code
				// 4 retries.
				if (!Settings.System.canWrite(MusicPlayMenu.this)) {
					ConfirmDialog.open(MusicPlayMenu.this, "检测到未正确配置修改系统设置权限。您需要允许示例工具箱修改系统设置。", "去设置", enabled -> requestWriteSettings(enabled));
				} else {
					setAsRingtone();
				}
			} else if (cmdStrId == R.string.delete) {
				ConfirmDialog.open(MusicPlayMenu.this, "确定要删除该歌曲吗？",
					new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								MusicPlayMenu.this.deleteLocalFile();
							}
						}
					});
			} else if (cmdStrId == R.string.musicui) {
				Intent intent = new Intent(MusicPlayMenu.this, MusicPlayUI.class);
				MusicPlayMenu.this.startActivity(intent);
			
			} else if (cmdStrId == R.string.switch_playstate) {
				PlayerControl playerControl = MusicSessionManager.getInstance().getPlayerControl();
				if (playerControl != null) {
					// The returned flag picks the row label: true shows the pause label, false the
					// resume label, as the refresher does with isPlaying().
					boolean stateCorrect = playerControl.switchPlayerState();
					((CommandItem) mItemList.get(position)).cmdStr = stateCorrect ? "暂停" : "继续播放";
					mListAdapter.notifyDataSetChanged();
				}
			} else if (cmdStrId == R.string.clip) {
				MusicPlayUI.launch(MusicPlayMenu.this, LaunchMode.AudioEdit, localItem.data);
			} else if (cmdStrId == R.string.ab_rereading) {
				// Offers two rereading modes; command id 0 starts automatic rereading and any
				// other id starts manual rereading of the same local file.
				enter(new CommonListFragment(MusicPlayMenu.this) {

					@Override
					public void fillListView(List<BaseItem2> itemList) {
						itemList.add(new CommandItem(0, "自动复读"));
						itemList.add(new CommandItem(1, "手动复读"));
					}

					@Override
					public String getPromptText() {
						return "AB复读模式选择界面";
					}

					@Override
					public void onCmdItemClicked(CommandItem item) {
						if(item.cmdStrId == 0) {
							MusicPlayUI.launch(MusicPlayMenu.this, LaunchMode.AutoRereading, localItem.data);
						} else {
							MusicPlayUI.launch(MusicPlayMenu.this, LaunchMode.ManualRereading, localItem.data);
						}
						
					}
					
				} );
			} else if (cmdStrId == R.string.time_jump) {
				showTimeJump();
			} else if (cmdStrId == R.string.position_jump) {
				showPositionJump();
			} else if (cmdStrId == R.string.open_dir) {	//打开当前目录
				try {
					Intent intent = new Intent("com.elvator.filemanager.action.opendir");
					intent.setPackage("com.elvator.filemanager");
					intent.putExtra("path", localItem.data);
					startActivity(intent);
					return;
				} catch (Exception e) {}
				
				try {
					Intent intent = new Intent("com.elvator.filemanager.action.opendir");
					intent.setPackage("com.elvator.toolbox");
					intent.putExtra("path", localItem.data);
					startActivity(intent);
				} catch (Exception e) {
					Fusion.syncTTS("请安装新版示例工具箱后再试");
				}
			} else if (cmdStrId == R.string.open_album) {
				if (songItem != null) {
					// Reopens the pending list with the loader or playlist the session holds, so
					// the list fragment can page further from where the session is.
					MainSongNextPageLoader loader = MusicSessionManager.getInstance().getNextPageLoader();
					ArrayList<Object> dataList = MusicSessionManager.getInstance().getPendingItems();
					enter(new SongListFragment(MusicPlayMenu.this, (List<SongItem>) (Object) dataList, loader));
				} else if (baseItem != null) {
					BaseItemPlaylist playlist = MusicSessionManager.getInstance().getPlaylist();
					ArrayList<Object> dataList = MusicSessionManager.getInstance().getPendingItems();
					enter(new BaseItemListFragment(MusicPlayMenu.this, (List<BaseItem>) (Object) dataList, playlist));
				}
			} else if (cmdStrId == R.string.playhistory_delete) {
				deleteHistoryItem();
			} else if (cmdStrId == R.string.playhistory_delete_with_file) {
				deleteHistoryItemAndFile();
			} else if (cmdStrId == R.string.playhistory_clear) {
				clearHistory();
			} else if (cmdStrId == R.string.musicplaymode) {
				// Saves the chosen mode 1 to 4 under the same key the refresher reads, then goes
				// back one level so the updated description shows.
				enter(new CommonListFragment(MusicPlayMenu.this) {

					@Override
					public void fillListView(List<BaseItem2> items) {
						items.add(new CommandItem(1, MusicPlayMenu.this.getString(R.string.allloop)));
						items.add(new CommandItem(2, MusicPlayMenu.this.getString(R.string.alllooprandom)));
						items.add(new CommandItem(3, MusicPlayMenu.this.getString(R.string.singleloop)));
						items.add(new CommandItem(4, MusicPlayMenu.this.getString(R.string.singlesong)));
					}

					@Override
					public String getPromptText() {
						return "播放模式选择界面";
					}

					@Override
					public void onCmdItemClicked(CommandItem item) {
						int playMode = item.cmdStrId;
						com.elvator.music.MusicSettings.getInstance().putInt("music_play_mode", playMode);

						Fusion.syncForceTTS("设置成功");
						mActivity.back();
				
					}
					
				});
			}
		}

		// Opens the system write-settings page for this package with request code 4. A missing
		// settings screen is ignored silently.
		@SuppressLint("NewApi")
		private void requestWriteSettings(boolean confirmed) {
			if (confirmed) {
				try {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:"+getPackageName()));
					startActivityForResult(intent, 4);
				} catch (Exception e) {}
			}
		}
	};

	/**
	 * Called from the ringtone dialog. saveDownloads must be set before downloadItem so
	 * addDownloadTask stores the new download id as the ringtone id.
	 */
	private void downloadForRingtone(boolean confirmed) {
		if (confirmed) {
			downloadMode = 1;
			saveDownloads = true;
			downloadItem(currentObject, -1);
		}
	}
	
	/**
	 * Uses the item's stored lyric when present. Otherwise it queries the source detail silently,
	 * stores the returned data on the item and reads the lyric again in onComplete. Items other
	 * than online ones do nothing.
	 */
	private void loadLyric(boolean copyToClipboard) {
		if (baseItem != null) {
			String lyc = baseItem.getLyc();
			if (TextUtils.isEmpty(lyc)) {
				MusicApi.querySourceDetailSilent(baseItem, new QueryResponseIAsyncPostTask<LiveUrlData>() {
					@Override
					public void onJsonParse(String respString) {
						response = com.alibaba.fastjson.JSON.parseObject(respString, new TypeReference<QueryResponse<LiveUrlData>>(){});
					}
					
					@Override
					public void onComplete() {
						baseItem.setDatas(response.getItems());
						String lyrics = baseItem.getLyc();
						showLyric(lyrics, copyToClipboard);
					}
				});
			} else {
				showLyric(lyc, copyToClipboard);
			}
		}
	}
	
	/**
	 * Empty lyrics are spoken as not found; otherwise the flag chooses between opening an editor
	 * view with the text and copying it to the clipboard.
	 */
	private void showLyric(String lyrics, boolean copyToClipboard) {
		if (TextUtils.isEmpty(lyrics)) {
			SpeakManager.getInstance().speakPriorityDefault("很抱歉，暂时找不到歌词");
		} else if (!copyToClipboard) {
			ContentDetailEditor.startWithContent(this, lyrics, "");
		} else {
			copyToClipboard("music_lyc", lyrics);
		}
	}
	
	/**
	 * historyDb is opened in setupMenu only when a history entry came in, which is also the only
	 * case in which the history entries are shown.
	 */
	private void clearHistory () {
		ConfirmDialog.open(this, "确定要清空播放历史吗？", new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					historyDb.clearAll();
					Fusion.syncForceTTS("清空成功");
					MusicPlayMenu.this.finish();
				}
			}
		});
	}
	
	private void deleteHistoryItem() {
		ConfirmDialog.open(this, "确定要删除该播放历史吗？", new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					historyDb.deleteRecord(historyItem.getId());
					Fusion.syncForceTTS("删除成功");
					MusicPlayMenu.this.finish();
				}
			}
		});
	}
	
	/**
	 * Removes the database record before the file. deleteLocalFile finishes the activity itself on
	 * success and speaks a failure message otherwise.
	 */
	private void deleteHistoryItemAndFile() {
		ConfirmDialog.open(this, "确定要删除该播放历史和文件吗？", new FullScreenDialog.onResultListener() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					historyDb.deleteRecord(historyItem.getId());
					deleteLocalFile();
					MusicPlayMenu.this.finish();
				}
			}
		});
	}
	
	/**
	 * Builds a list of seek targets spaced by the saved jump interval. Row -1 edits the interval
	 * and every other row's command id is a target in seconds.
	 */
	private void showPositionJump() {
		final PlayerControl control = MusicSessionManager.getInstance().getPlayerControl();
		if (control == null) return;
		
		final int duration = control.getDuration();
		// A zero duration means there is nothing to seek in, so no screen opens.
		if (duration == 0) return;
		
		enter(new CommonListFragment(MusicPlayMenu.this) {

			@Override
			public void fillListView(List<BaseItem2> items) {
				int jumpInterval = com.elvator.music.MusicSettings.getInstance().getJumpInterval();
				
				items.add(new CommandItem(-1, "跳转间距", jumpInterval + "秒"));

				// Targets run from one interval up to but not including the end. With a 30 s
				// interval and a 125 000 ms track, seconds is 125 and rows appear for 30, 60, 90
				// and 120. An interval of 0 or below adds no rows.
				int seconds = duration / 1000;
				for(int i=jumpInterval; jumpInterval > 0 && seconds>i; i+=jumpInterval) {
					items.add(new CommandItem(i, formatTime(i * 1000)));
		    	}
			}

			@Override
			public String getPromptText() {
				return "位置跳转界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem cmdItem) {
				int cmdStrId = cmdItem.cmdStrId;
				
				if (cmdStrId == -1) {
					InputDialog.openInput(mActivity, "请输入跳转间距", null, 
							String.valueOf(com.elvator.music.MusicSettings.getInstance().getJumpInterval()), 
							InputType.TYPE_CLASS_PHONE, InputDialog.DefaultValidator,
							new InputDialog.IInputHandler() {
								@Override
								public void onInput(String value) {
									// The phone input type and default validator limit the text;
									// Integer.valueOf throws on anything it cannot parse.
									com.elvator.music.MusicSettings.getInstance().setJumpInterval(Integer.valueOf(value));
									
									Fusion.syncForceTTS("设置成功");
									refreshFragment();
								}
					});
				} else {
					// Converts the row's seconds to milliseconds, and resumes playback after the
					// seek if the player was paused.
					control.seekTo(cmdStrId*1000);
					Fusion.syncForceTTS("跳转成功");
					
					if (!control.isPlaying()) {
						control.switchPlayerState();
					}
				}
			}
			
		});
	}
	
	/**
	 * Opens the search screen directly in result mode with the singer as keyword.
	 */
	private void searchSinger(String singer) {
		Intent intent = new Intent(MusicPlayMenu.this, MainAllSearchActivity.class);
		intent.putExtra("isSearchResult", true);
		intent.putExtra("keyword", singer);
		MusicPlayMenu.this.startActivity(intent);
	}
	
	/**
	 * The shared text joins a fixed greeting, the item name and its link. For local items both are
	 * skipped and the extra is null.
	 */
	private void shareSong() {
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		String shareContent = null;
		if (songItem != null) {
			shareContent = "一首"+songItem.getSongName()+"送给你，希望你会喜欢。" + songItem.getDownloadLink();
		} else if (baseItem != null) {
			shareContent = "一首"+baseItem.getTitle()+"送给你，希望你会喜欢。" + baseItem.getDownloadUrl();
		}
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
		try {
			// One device model gets the send intent directly and all others get a chooser.
			// Failures to start are only printed.
			if (DeviceInfo2.getModel().equals("GiONEE_W900_GiONEE")) {
				startActivity(intent);
			} else {
				startActivity(Intent.createChooser(intent, "分享到"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The clicked position is stored as the sleep index. The timer restarts only while music
	 * plays, and the activity then closes.
	 */
	AdapterView.OnItemClickListener timerClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			com.elvator.music.MusicSettings.getInstance().setAutoSleepIndex(position);
			
			if (MusicSessionManager.getInstance().getPlayerControl() != null && MusicSessionManager.getInstance().getPlayerControl().isPlaying()) {
				MusicSessionManager.getInstance().getPlayerControl().restartAutoSleep();
			}

			SpeakManager.getInstance().speakPriorityDefault("定时关闭设置成功");
			finish();
		}
	};
	
	/**
	 * Asks for a time typed as hours, minutes and seconds in two digits each, checks it with
	 * parseTimeInput against the duration, then seeks and resumes playback if paused.
	 */
	private void showTimeJump() {
		final PlayerControl control = MusicSessionManager.getInstance().getPlayerControl();
		if (control == null) return;
		
		final int duration = control.getDuration();
		if (duration == 0) return;
		
		Validator validator = new Validator() {
			@Override
			public boolean isMultiLine() {
				return false;
			}
			
			@Override
			public String isValid(String value) {
				if (Fusion.isEmpty(value)) return "输入内容不能为空";
				
				// -1 from parseTimeInput marks text it cannot read. A value equal to the duration
				// or larger is rejected, since seeking there would land at or past the end.
				int ms = parseTimeInput(value);
				
				if (ms == -1) return "输入格式错误";
				else if (ms >= duration) return "输入超过总时长";
				else return null;
			}

			@Override
			public int getMaxLength() {
				return -1;
			}

			@Override
			public String getLimitString() {
				return "输入内容不能为空";
			}
		};
		
		InputDialog.IInputHandler inputHandler = new InputDialog.IInputHandler() {
			@Override
			public void onInput (String value) {
				// The validator has already accepted this text, so the parse cannot return -1
				// here.
				int ms = parseTimeInput(value);
				
				control.seekTo(ms);
				Fusion.syncForceTTS("跳转成功");
				
				if (!control.isPlaying()) {
					control.switchPlayerState();
				}
			}

		};

		InputDialog.openInput(this, "请输入要跳转的时间，时两位，分两位，秒两位。总时长为" + DeviceInfo2.formatDuration(duration), null, null, InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, true, validator, inputHandler);
	}
		
	/**
	 * Local files are set as the ringtone directly. Online items go through a confirmation that
	 * downloads them with saveDownloads set.
	 */
	private void setAsRingtone() {
		if (localItem != null) {
			DeviceInfo2.setRingtone(MusicPlayMenu.this, localItem.data, RingtoneManager.TYPE_RINGTONE, false);
			finish();
		} else {
			ConfirmDialog.open(MusicPlayMenu.this, "您所选的是网络音乐，是否下载后设为铃声？", "下载并设置", enabled -> downloadForRingtone(enabled));
		}
	}
	
	/**
	 * Makes a batch download speak only once; onActivityResult resets it before each batch.
	 */
	private boolean downloadNotified = false;
	
	/**
	 * Used when a song has no stored link: it asks the API for a play URL and enqueues it under
	 * the precomputed title and path. An empty answer enqueues nothing.
	 */
	private void fetchAndDownloadSong(SongItem songItem, String title, String filename) {
		MusicApi.queryPlayUrlSilent(songItem.getType(), songItem.getId(), null, new DataResponseIAsyncPostTask<String>() {
			@Override
			public void onJsonParse(String respString) {
				response = com.alibaba.fastjson.JSON.parseObject(respString, new TypeReference<DataResponse<String>>(){});
			}
			
			@Override
			public boolean onFail() {
				// Returns false from the failure hook, leaving the failure to the task's default
				// handling.
				return false;
			}
			
			@Override
			public void onComplete() {
				String downloadUrl = response.getObject();
				if (Fusion.isEmpty(downloadUrl)) return;

				enqueueDownload(downloadUrl, title, filename);
			}
		});
	}

	
	private void resetPlayer() {
		// Clears the shared session so a new menu does not act on a previous session.
		SessionHolder.setSession(null);
	}

	@SuppressLint("NewApi")
	private void copyToClipboard(String label, String content) {
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData cd = ClipData.newPlainText(label, content);
		cmb.setPrimaryClip(cd);
		
		SpeakManager.getInstance().speakPriorityDefault("已复制");
	}
	
	/**
	 * Fills exactly one of the three item fields from the pending list at the intent's position.
	 * Unknown types and null entries finish the activity. The index must be within the list, since
	 * get throws otherwise.
	 */
	private void readIntentItem() {
		Intent intent = getIntent();
		
		startPosition = intent.getIntExtra("positiontoplay", 0);
		songItem = null;
		baseItem = null;
		localItem = null;
		ArrayList<Object> dataList = MusicSessionManager.getInstance().getPendingItems();
		currentObject = dataList.get(startPosition);
		
		if (currentObject == null) {
			finish();
			return;
		}

		if (currentObject instanceof SongItem) {
			playType = 3;
			songItem = (SongItem) currentObject;
		} else if (currentObject instanceof BaseItem) {
			playType = 3;
			baseItem = (BaseItem) currentObject;
		} else if (currentObject instanceof LocalSongItem) {
			playType = 3;
			localItem = (LocalSongItem) currentObject;
		} else {
			finish();
		}
	}
	
	/**
	 * Deletes the file first and only then removes its MediaStore row and repository entry,
	 * stopping the player if it holds the same path. Success returns a deleted flag to the caller
	 * and closes this screen.
	 */
	private void deleteLocalFile() {
		boolean result = false;
		try {
			result = new File(localItem.data).delete();
			if (result) {
				getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {localItem.data});
				LocalMusicRepository.removeSong(localItem);
				
				PlayerControl playerControl = MusicSessionManager.getInstance().getPlayerControl();
				LocalSongItem currentSong = playerControl.getCurrentItem().getLocalItem();
				if (TextUtils.equals(localItem.data, currentSong.data)) {
					playerControl.stop();
				}
			}
		} catch (Exception e) {
		}
		if (result) {
			Fusion.syncForceTTS("删除成功");
			Intent intent = new Intent();
			intent.putExtra("deleted", true);
			setResult(RESULT_OK, intent);
			finish();
		}
		else {
			Fusion.syncTTS("删除失败,请使用文件管理器删除！");
		}
		
	}
	
	/**
	 * Set only by downloadForRingtone; cleared on every menu click.
	 */
	private boolean saveDownloads;
	DownloadTask lastDownload;

	// Enqueues the download unless the same URL is already in the download list.
	private boolean addDownloadTask(DownloadTask downloadTask) {
		String url = downloadTask.getUrl();
		String packageName = downloadTask.getPackageName();
		String title=downloadTask.getTitle();
		
		DownloadClient dmDownloadClient = new DownloadClient(getContentResolver(), packageName);
		DownloadRequest request = new DownloadRequest(Uri.parse(url));
		request.setTitle(title);
		request.setDestinationInDownloadDir(this,downloadTask.getSubPath(), packageName);
		long downloadId = -1;
		
		Cursor cursor = getContentResolver().query(DownloadContract.myDownloadsUri, null, "uri=?", new String[] {url}, null);
		boolean exists = false;
		if (cursor != null) {
			exists = cursor.getCount() > 0;
			cursor.close();
		}
		if (!exists) {
			downloadId = dmDownloadClient.enqueue(request);
			if (saveDownloads) {
				MusicSettings.getInstance().setRingtoneId((int) downloadId);
			}
		}
		
		// If we are downloading all songs, notify just once.
		if (downloadMode == 2 && !downloadNotified) {
			downloadNotified = true;
			SpeakManager.getInstance().speakPriorityDefault("歌曲已加入下载列表");
			notifyBackToPreviousLevel(this);
		} else if (downloadMode == 1) {
			SpeakManager.getInstance().speakPriorityDefault("歌曲已加入下载列表");
			notifyBackToPreviousLevel(this);
		}
		
		return true;
	}
	
	/**
	 * Online items go to downloadPlaylist on a background task. Song and local lists loop here
	 * under the sanitized playlist name and stop at the first item that reports false.
	 */
	private void downloadAll(boolean fromOnline) {
		if (playType == 3) {
			ArrayList<Object> dataList = MusicSessionManager.getInstance().getPendingItems();
			if (Fusion.isEmpty(dataList)) return;
			
			if (baseItem != null) {
				BaseItemPlaylist playlist = MusicSessionManager.getInstance().getPlaylist();
				List<BaseItem> items = new ArrayList<>();
				items.addAll((List<BaseItem>) (Object) dataList);
				downloadPlaylist(playlist, items, fromOnline);
			} else {
				String playlistName = MusicSessionManager.getInstance().getSanitizedName();
				for (Object item : dataList) {
					if (!downloadItemToDir(item, -1, playlistName)) break;
				}
			}
		}
	}

	private boolean downloadItem(Object data, int position) {
		return downloadItemToDir(data, position, null);
	}
	
	/**
	 * Songs without a link fetch one first; online items without a URL query their source detail
	 * first. Both paths then enqueue asynchronously and return true at once. Items with a link
	 * enqueue now and return enqueueDownload's result, and other types do nothing.
	 */
	private boolean downloadItemToDir(Object data, int position, String playlistName) {
		if (data instanceof SongItem) {
			SongItem songItem = (SongItem) data;
			String downloadUrl = songItem.getDownloadLink();
			String title = songItem.getSongName();
			String filename = songItem.getFileName();
			filename = TextUtils.isEmpty(playlistName) ? filename : playlistName+"/"+filename;
			if (Fusion.isEmpty(downloadUrl)) {
				fetchAndDownloadSong(songItem, title, filename);
			} else {
				return enqueueDownload(downloadUrl, title, filename);
			}
			
		} else if (data instanceof BaseItem) {
			BaseItem baseItem = (BaseItem) data;
			final String title = baseItem.getTitle();
			String downloadUrl = baseItem.getDownloadUrl();
			if (TextUtils.isEmpty(downloadUrl)) {
				MusicApi.querySourceDetailSilent(baseItem, new QueryResponseIAsyncPostTask<LiveUrlData>() {
					@Override
					public void onJsonParse(String respString) {
						response = com.alibaba.fastjson.JSON.parseObject(respString, new TypeReference<QueryResponse<LiveUrlData>>(){});
					}
					
					@Override
					public void onComplete() {
						baseItem.setDatas(response.getItems());
						String downloadUrl = baseItem.getDownloadUrl();
						if (!TextUtils.isEmpty(downloadUrl)) {
							String suffix = LocalMusicRepository.getAudioExtension(downloadUrl);
							// Removes backslash, space, slash, colon, star, question mark, quote,
							// angle brackets and bar from the title, then appends the extension
							// taken from the URL: "My Song: Live" becomes "MySongLive" plus the
							// extension.
							String filename = title.replaceAll("[\\\\ \\/:*?\"<>|]", "") + suffix;
							filename = TextUtils.isEmpty(playlistName) ? filename : playlistName+"/"+filename;
							enqueueDownload(downloadUrl, title, filename);
						} 
					}
				});
			} else {
				String suffix = LocalMusicRepository.getAudioExtension(downloadUrl);
				String filename = title.replaceAll("[\\\\ \\/:*?\"<>|]", "") + suffix;
				filename = TextUtils.isEmpty(playlistName) ? filename : playlistName+"/"+filename;
				return enqueueDownload(downloadUrl, title, filename);
			}
		}
		return true;
	}
	
	/**
	 * Prefixes the path with the session's song list name when that name is set. With list "A",
	 * playlist folder "B" and file "x.mp3", the path becomes "A/B/x.mp3". lastDownload keeps the
	 * last task built.
	 */
	private boolean enqueueDownload(String downloadUrl, String title, String relativePath) {
		String packageName = getPackageName();
		String sanitizedName = MusicSessionManager.getInstance().getSongListName();
		relativePath = TextUtils.isEmpty(sanitizedName) ? relativePath : sanitizedName+"/"+relativePath;
		Log.e("Util_", "downloadSong:" + saveDownloads);
		return addDownloadTask(lastDownload = new DownloadTask(downloadUrl, title, relativePath, packageName, saveDownloads));
	}
	
	@SuppressLint("NewApi")
	private void downloadPlaylist(BaseItemPlaylist playlist, final List<BaseItem> items, final boolean fromOnline) {
		if (playlist == null) return;
		
		final String playlistId = playlist.getId();
		final int page = playlist.getPage();
		final int pageSize = playlist.getPageSize();
		final Integer layer = playlist.getLayer();
		final String method = playlist.getMethod();
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Downloads the given items 3 s apart. When fromOnline is set, it then fetches
					// pages from the playlist's page up to its page size and downloads those items
					// 1 s apart. Any exception ends the whole run without a message.
					for (BaseItem baseItem : items) {
						downloadBaseItem(baseItem);
						Thread.sleep(3000);
					}
					
					if (!fromOnline) return null;
					for (int i = page; i <= pageSize; ++i) {
						List<BaseItem> recommendPlaylist = fetchPage(i);
						
						for (BaseItem baseItem : recommendPlaylist) {
							downloadBaseItem(baseItem);
							
							Thread.sleep(1000);
						}
					}
				} catch (Exception e) {
				}
				return null;
			}

			// Loads the item's source detail to get a URL; a failed load leaves the URL as it was.
			// Enqueuing is posted to the UI thread because addDownloadTask speaks and changes menu
			// levels.
			private void downloadBaseItem(BaseItem baseItem) {
				try {
					baseItem.setDatas(MusicApi.querySourceDetail(baseItem));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				String downloadUrl = baseItem.getDownloadUrl();
				String title = baseItem.getTitle();
				if (!TextUtils.isEmpty(downloadUrl)) {
					String suffix = LocalMusicRepository.getAudioExtension(downloadUrl);
					String sanitizedName = MusicSessionManager.getInstance().getSanitizedName();
					String filename = sanitizedName + "/" + title.replaceAll("[\\\\ \\/:*?\"<>|]", "") + suffix;
					runOnUiThread(() -> enqueueDownload(downloadUrl, title, filename));
				}
			}

			// Signs the parameter map with MusicApi.signParams and sends the same values as form
			// fields plus the signature, so both sets must list the same keys. Layer is sent only
			// when present. A non-200 reply returns null.
			private List<BaseItem> fetchPage(int page) {
				HttpRequest request = HttpRequest.post("http://life.example:8080/live/api/querySourceList.do");
		    	long now = System.currentTimeMillis();
		    	
		    	Map<String, String> params = new HashMap<>();
				params.put("temp", String.valueOf(now));
				params.put("id", playlistId);
				params.put("page", String.valueOf(page));
				if (layer != null) params.put("layer", String.valueOf(layer));
				params.put("method", method);
				String sign = MusicApi.signParams(params);
					
				request.form("secret_key", sign);
			    request.form("temp", String.valueOf(now));
			    request.form("id", playlistId);
			    request.form("page", String.valueOf(page));
			    if (layer != null) request.form("layer", String.valueOf(layer));
			    request.form("method", method);
				
				if (request.ok() && request.code() == 200) {
					QueryResponse<BaseItem> response = com.alibaba.fastjson.JSON.parseObject(request.body(), new TypeReference<QueryResponse<BaseItem>>(){});
					List<BaseItem> recommendPlaylist = response.getItems();
					// Stamps each returned item with the playlist's method before it is
					// downloaded.
					for (BaseItem item : recommendPlaylist) {
						item.setMethod(method);
					}
					
					return recommendPlaylist;
				}
				
				return null;
			}
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}
	/**
	 * Lists the device's MediaStore audio playlists with a "new" entry as id -1 and adds the local
	 * item to the chosen one. Creating a new playlist refuses a name that already exists.
	 */
	private void addToPlaylist() {
		Fusion.syncForceTTS("请选择播放列表");
		enter(new CommonListFragment(MusicPlayMenu.this) {
			// Accepts either a playlist URI or a members URI. A bare playlist URI, as returned by
			// insert, is turned into its members URI by parsing the trailing id.
			private boolean insertIntoPlaylist(Uri playlistUri)
			{
				Log.d(TAG, playlistUri.toString());
				if(playlistUri.toString().contains("/playlists/") && !playlistUri.toString().contains("/members")){
					try {
						
						long id = ContentUris.parseId(playlistUri);
						playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
					} catch (NumberFormatException e) {
						Log.e("MusicPlayMenu", "Error parsing playlist ID from URI: " + playlistUri, e);
						SpeakManager.getInstance().speakPriorityDefault("无法获取播放列表ID，添加失败");
						return false;
					}
				}
				
				// Uses the item's own id. If that is not positive, it looks the song up by file
				// path, and it gives up if no positive id is found.
				long audioId = localItem.id;
				if (audioId <= 0 && localItem.data != null) {
					LocalSongItem song = LocalMusicRepository.findSongByPath(MusicPlayMenu.this, localItem.data);
					if (song != null) {
						audioId = song.id;
					}
				}

				if (audioId <= 0) {
					SpeakManager.getInstance().speakPriorityDefault("无法获取歌曲ID，添加失败");
					return false;
				}

				if(containsSong(playlistUri, audioId)) {
					SpeakManager.getInstance().speakDefault("歌曲已在播放列表内");
					return false;
				}

				// The new member goes after the current ones: with 3 members, count(*) gives 3 and
				// play_order becomes 4.
				Cursor cursor = getContentResolver().query(playlistUri, new String[] {"count(*)"}, null, null, null );
				if(cursor == null) {
					SpeakManager.getInstance().speakPriorityDefault("添加失败");
					return false;
				}
				
				cursor.moveToFirst();
				int playOrder = cursor.getInt(0);
				cursor.close();
				
				ContentValues cv = new ContentValues();
				cv.put("play_order", playOrder + 1);
				cv.put("audio_id", audioId);
			   
				getContentResolver().insert(playlistUri, cv);	
				SpeakManager.getInstance().speakPriorityDefault("添加成功");
				mActivity.back();
				return true;
			}
			private boolean containsSong(Uri playlistUri, long audioId)
			{
				// The id is a long, so putting it into the selection text directly yields a
				// numeric comparison.
				Cursor cursor = getContentResolver().query(playlistUri, null, "audio_id = " + audioId, null, null );
				if(cursor != null) {
					try {
						return cursor.getCount() > 0;
					} finally {
						cursor.close();
					}
				}
				return false;
			}
			@Override
			public void fillListView(List<BaseItem2> subItems) {
				subItems.add(new CommandItem(-1, "新建"));
				String[] cols = new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
				ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cols, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						// The playlist's _ID is used as the command id, so onCmdItemClicked can
						// build its members URI from it.
						subItems.add(new CommandItem(cursor.getInt(0), cursor.getString(1)));
					} while (cursor.moveToNext());
				}
				if (cursor != null) cursor.close();
			}

			@Override
			public String getPromptText() {
				return "播放列表选择界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem item) {
				int cmdId = item.cmdStrId;
				if(cmdId == -1 ) {
					InputDialog.openInput(this, "请输入播放列表名称",null,InputType.TYPE_CLASS_TEXT,InputDialog.DefaultValidator,
							new InputDialog.IInputHandler() {
								@Override
								public void onInput(String value) {
									// 判断要创建的播放列表是否已经存在
									Cursor cur = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Playlists.NAME + " = ?", new String[] { value }, null);
									
									if (cur != null) {
										try {
											if (cur.getCount() > 0) {
												SpeakManager.getInstance().speakDefault("播放列表已存在");
												return;
											}
										} finally {
											cur.close();
										}
									}
									
									ContentValues contentValues = new ContentValues();
									contentValues.put( MediaStore.Audio.Playlists.NAME, value);
									Uri newPlaylistUri = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValues);
									if(newPlaylistUri == null) {
										Fusion.syncTTS("播放列表创建失败");
										return;
									}
									insertIntoPlaylist(newPlaylistUri);
								}
							});
				} else {
					insertIntoPlaylist(MediaStore.Audio.Playlists.Members.getContentUri("external", cmdId));
				}
			}
			
		});
	}
	
	/**
	 * Lists PlaySpeed values by index and stores the chosen index. The player is reset when
	 * present so the speed takes effect, and the activity closes.
	 */
	private void chooseSpeed() {
		enter(new CommonListFragment(MusicPlayMenu.this) {

			@Override
			public void fillListView(List<BaseItem2> list) {
				PlaySpeed[] speeds = PlaySpeed.values();
				
				for (int i = 0; i<speeds.length; i++) {
					list.add(new CommandItem(i, speeds[i].getName()));
				}
			}

			@Override
			public String getPromptText() {
				return "倍数选择";
			}

			@Override
			public void onCmdItemClicked(CommandItem item) {
				int cmdStrId = item.cmdStrId;
				
				com.elvator.music.MusicSettings.getInstance().setPlaySpeed(cmdStrId);
				Fusion.syncForceTTS("设置成功!");
				
				if (MusicSessionManager.getInstance().getPlayerControl() != null) {
					MusicSessionManager.getInstance().getPlayerControl().reset();
				}
				
				MusicPlayMenu.this.finish();
			}
			
		});
	}
	
	/**
	 * Turns typed time into milliseconds, or -1 when it cannot be read. Any non-digit separates
	 * fields: "1:30" gives [1, 30], which is 90 000 ms. A single field is taken as minutes.
	 */
	private int parseTimeInput(String value) {
		String[] parts = value.split("\\D");
		List<String> valid = new ArrayList<>();
		for(int i=0;i<parts.length;++i) {
			if(TextUtils.isEmpty(parts[i])) continue;
			valid.add(parts[i]);
		}
		// A digits-only value of 4 or 6 digits is split into two-digit fields: "012345" is 1 h 23
		// min 45 s, 5 025 000 ms; "2345" is 23 min 45 s, 1 425 000 ms. Other lengths stay one
		// field, so "5" means 5 minutes.
		if (valid.size() == 1 && TextUtils.isDigitsOnly(value)) {	//纯数字，不用冒号间隔
			//rule: (xx)(xx)(xx)
			Pattern TIME_PATTERN = Pattern.compile("^(\\d{2})?(\\d{2})(\\d{2})$");
			Matcher matcher = TIME_PATTERN.matcher(value);
			if (matcher.matches()) {	//如果正则表达式匹配
				valid.clear();
				String hourStr = matcher.group(1);
				if (!TextUtils.isEmpty(hourStr)) valid.add(hourStr);
				valid.add(matcher.group(2));
				valid.add(matcher.group(3));
			}
		}
		
		int ms = 0;
		switch(valid.size()) {
		case 1: 
			ms = 1000 * (60 * Integer.valueOf(valid.get(0)));
			break;
		case 2:
			ms = 1000 * (60 * Integer.valueOf(valid.get(0)) + Integer.valueOf(valid.get(1)));
			break;
		case 3:
			ms = 1000 * ((60 * Integer.valueOf(valid.get(0)) + Integer.valueOf(valid.get(1))) * 60 + Integer.valueOf(valid.get(2)));
			break;
		// No fields, as with empty text, or more than three fields return -1.
		default:
			ms = -1;
		}
		return ms;
	}
	
	/**
	 * Builds the spoken label for a position. 3 725 000 ms gives 1 hour, a zero word before 2
	 * minutes and a zero word before 5 seconds. 90 500 ms gives 1 minute and 30.5 seconds.
	 */
	private String formatTime(int positionMs) {
    	int hour = positionMs / 3600000;
    	String tick = hour > 0 ? hour + "小时" : "";
    	int rest = positionMs - 3600000 * hour;
    	
    	int minute = rest / 60000;
		if (minute < 10 && hour > 0) {
			tick += "零" + minute + "分";
		} else tick += minute + "分";
		
    	int second = (rest - minute * 60000) / 1000;
    	// Remainders of 450 ms or more are spoken as half a second
    	String unit = positionMs % 1000 >= 450 ? ".5秒" : "秒";
    	if (second < 10) {
    		return tick + "零" + second + unit;
    	}
    	return tick + second + unit;
    }
	
	@Override
	public void onBackPressed() {
		// Above the first level, Back steps to the previous level instead of closing the activity.
		if (mCurrentLevel > 1)
			notifyBackToPreviousLevel(this);
		else
			super.onBackPressed();
	}
	
	/**
	 * Returns null unless the item is a song or an online item; the caller then speaks a
	 * no-information message. For online items the source label is one of two fixed names, chosen
	 * by the method marker used for lyrics.
	 */
	private String buildSongInfo() {
		String content = null;
		if (playType == 3 && songItem != null) {
			String songName = songItem.getSongName();
			String singer = songItem.getSinger();
			String playlistName = MusicSessionManager.getInstance().getSongListName();
			
			StringBuffer sb = new StringBuffer();
			sb.append("您当前的歌曲信息为：\n"+"\n");
			sb.append("歌曲名："+songName);
			sb.append("\n歌手名："+singer);
			sb.append("\n歌曲来源："+playlistName);
			content = sb.toString();
		} else if (playType == 3 && baseItem != null){
			String songName = baseItem.getTitle();
			String playlistName = baseItem.getMethod() != null && baseItem.getMethod().contains("KuWoMusic") ? "酷我音乐" : "酷狗音乐";
			
			StringBuffer sb = new StringBuffer();
			sb.append("您当前的歌曲信息为：\n"+"\n");
			sb.append("歌曲名：");
			sb.append(songName);
			if(!TextUtils.isEmpty(baseItem.getDesc())){
				sb.append("\n状态：");
				sb.append(baseItem.getDesc());
			}
			
			sb.append("\n歌曲来源："+playlistName);
			content = sb.toString();
		}
		return content;
	}

	@Override
	protected void onDestroy() {
		// The database helper exists only when a history entry came in through the intent.
		if (historyDb != null) {
			historyDb.close();
		}
		
		MusicSessionManager.getInstance().setPlaylistListener(null);
		
		super.onDestroy();
	}
	
	@Override
	public void onPlaylistChanged() {
		// Only the top menu shows play state, so deeper levels are left alone. Work runs on the UI
		// thread because the callback may arrive on another thread.
		if (mCurrentLevel == 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					menuRefresher.doSomethingWithItemList();
					mListAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 3 and 2 are the download-all confirmations. They switch to batch mode and reset
		// the single announcement, and code 2 also pulls further online pages.
		if (requestCode == 3 || requestCode == 2) {
			if (resultCode == RESULT_OK) {
				downloadMode = 2;
				downloadNotified = false;
				downloadAll(requestCode == 2);
			}
		} else if (requestCode == 4) {
			// Code 4 comes back from the write-settings screen, so the permission is checked again
			// before the ringtone is set.
			if (!Settings.System.canWrite(this)) {
				Fusion.syncForceTTS("您已拒绝修改系统设置的权限");
			} else {
				setAsRingtone();
			}
		}
	}

}
