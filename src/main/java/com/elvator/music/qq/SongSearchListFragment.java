/*
 * Shows search results for a keyword and music type, fetched page by page through
 * MusicApi.searchMusic. One shared task turns each response into SongItems that keep their layer
 * and passes them with the response page to setItems. A row with layer null or 1 plays, fetching
 * its play URL first when it has none; any other layer, 0 included, opens a SongListFragment for
 * that row. Playing and right fling both hand the list and a search-mode MainSongNextPageLoader to
 * MusicSessionManager so that playback can keep paging.
 */
package com.elvator.music.qq;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.BaseItem2;
import com.elvator.music.MusicApi;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.MusicPlayMenu;
import com.elvator.music.MusicPlayService;
import com.elvator.music.MusicSessionManager;
import com.elvator.music.NetMusicActivity;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.post.BeanListItem;
import com.elvator.music.post.CommonPageListFragment;
import com.elvator.music.post.DataResponseIAsyncPostTask;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.game.DTO.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class SongSearchListFragment extends CommonPageListFragment {
	private String keyword;
	private OLMusicType musicType;
	/**
	 * Set from the constructor and passed to searchMusic ahead of the page number on every
	 * request.
	 */
	private int page = 1;
	private int lastPlayIndex = -1;

	public SongSearchListFragment(CommonListActivity context, int page, String keyword, OLMusicType musicType) {
		super(context);
		this.page = page;
		this.musicType = musicType;
		this.keyword = keyword;
	}

	/**
	 * This initializer runs after super(context) but before the constructor body assigns keyword
	 * and musicType; onComplete reads musicType only once a response arrives. The same task object
	 * serves every page request.
	 */
	private QueryResponseIAsyncPostTask<BaseItem> searchTask = new QueryResponseIAsyncPostTask<BaseItem>(mActivity) {
		@Override
		public void onComplete() {
			List<BaseItem> list = response.getItems();
			// Every empty page is announced. Only an empty page with nothing loaded yet leaves
			// the fragment; an empty later page keeps the loaded results.
			if (Fusion.isEmpty(list)) {
				Fusion.syncForceTTS("没有搜索到结果！");
				if (items == null || items.isEmpty()) {
					SongSearchListFragment.this.mActivity.back();
				}
				return;
			}
			List<BeanListItem> listItems = new ArrayList<BeanListItem>();
			for (BaseItem bi : list) {
				SongItem item = new SongItem(bi.getId(), bi.getTitle(),
						bi.getDesc(), null, 0, musicType);
				item.setLayer(bi.getLayer());
				listItems.add(item);
			}
			setItems(listItems, response.getPage());
		}
		
		@Override
		public void onJsonParse(String jsonString) {
			response = JSON.parseObject(jsonString, new TypeReference<QueryResponse<BaseItem>>() {});
		}
	};

	@Override
	public String getPromptText() {
		return "搜索结果列表界面";
	}

	@Override
	protected void onItemClicked(BeanListItem item) {
		final SongItem songItem = (SongItem) item;
		final int index = items.indexOf(item);
		// Unlike SongListFragment, a layer-0 row does not play here but opens a nested list.
		if (songItem.getLayer() == null || songItem.getLayer() == 1) {
			if (Fusion.isEmpty(songItem.getDownloadLink())) {
				requestPlayUrl(songItem, index);
			} else {
				playSong(songItem, index);
			}
		} else {
			// The nested list takes the row's getItem() text as its title, the row's id as its mid
			// and the row's layer.
			mActivity.enter(new SongListFragment(mActivity, songItem
					.getItem(), songItem.getId(), songItem.getLayer(),
					musicType));
		}
	}

	@Override
	public void onRightFling() {
		List<BaseItem2> listItems = mActivity.mItemList;
		BaseItem2 fstItem = listItems.get(0);
		if (fstItem instanceof SongItem) {
			// -1 means no selection and leads to the spoken hint.
			int selected = mActivity.mListView.getSelectedPosition();
			if (selected != -1) {
				BaseItem2 item = listItems.get(selected);
				if (item instanceof SongItem) {
					SongItem songItem = (SongItem)item;
					if (songItem.getLayer() == null || songItem.getLayer() == 1) {
						// The keyword is passed where the rank list passes its title, and again as
						// the loader's album.
						MusicSessionManager.getInstance().setPlaylistInfo(items, -2, selected, NetMusicActivity.lastSelectedTitle,
								keyword);
						// The search constructor sets search mode and leaves layer at 0; with no
						// pagination the loader starts at page 1 with hasMore false.
						MusicSessionManager.getInstance().setNextPageLoader(new MainSongNextPageLoader(
								currentPagination == null ? 1 : currentPagination.getPage(),
								currentPagination == null ? false : currentPagination.isHasNext(), 
								musicType, keyword, NetMusicActivity.lastSelectedTitle, keyword));
						MusicPlayMenu.start(mActivity, selected);
						return;
					}
				}
			}
			Fusion.syncTTS("请先选择一首歌曲，再右滑操作！");
		}
	}
	
	@Override
	protected void syncItems(int nextPage) {
		// Every page, the first included, is handled by the shared searchTask.
		MusicApi.searchMusic(mActivity, page, nextPage, keyword, musicType, searchTask);
	}
	
	private void requestPlayUrl(final SongItem item, final int index) {
		MusicApi.queryPlayUrl(mActivity, musicType, item.getId(), null,
				new DataResponseIAsyncPostTask<String>(mActivity) {
					@Override
					public void onComplete() {
						String url = response.getObject();
						// With no URL the failure is spoken and nothing plays; a later click
						// requests the URL again.
						if (Fusion.isEmpty(url)) {
							Fusion.syncForceTTS("没有获取到歌曲播放链接！");
							return;
						}
						Log.d("MusicDownloadUrl", "this search url :" + url);
						// The cached link lets a later click play this row straight away.
						item.setDownloadLink(url);
						playSong(item, index);
					}

					@Override
					public void onJsonParse(String jsonString) {
						response = JSON.parseObject(jsonString, new TypeReference<DataResponse<String>>(){});
					}
				});
	}

	private void playSong(final SongItem item, final int index) {
		// Playback restarts and the session is re-registered unless the same row was the last one
		// played and openPlayUiIfPlaying returns true; that call only happens when the index
		// matches.
		if (lastPlayIndex != index || !((MusicCommonListActivity)mActivity).openPlayUiIfPlaying()) {
			MusicSessionManager.getInstance().setPlaylistInfo(items, -2, index,
					NetMusicActivity.lastSelectedTitle, keyword);
			MusicSessionManager.getInstance().setNextPageLoader(new MainSongNextPageLoader(currentPagination == null ? 1 : currentPagination.getPage(), 
					currentPagination == null ? false : currentPagination.isHasNext(), musicType, keyword, NetMusicActivity.lastSelectedTitle, keyword));
			MusicPlayService.start(mActivity, index);
		}
		// Updated whether or not playback was restarted.
		lastPlayIndex = index;
	}
}
