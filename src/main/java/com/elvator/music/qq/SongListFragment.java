/*
 * Loads a rank list page by page through queryRankMusic and turns each result into a SongItem that
 * keeps the row's layer. A click either plays the row, fetching its play URL first when it has
 * none, or enters a nested list for it. Playing and right fling both hand the whole item list and
 * a rank-mode MainSongNextPageLoader built from the current pagination to MusicSessionManager, so
 * playback can page on without this fragment. Play goes through MusicPlayService and right fling
 * through MusicPlayMenu. The second constructor rebuilds the list from items and a loader already
 * held.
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
import com.elvator.news.entity.Pagination;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.game.DTO.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged rank list for one mid and layer. Rows with a layer above 1 open a deeper list.
 */
public class SongListFragment extends CommonPageListFragment {
	private String title;
	private OLMusicType musicType;
	private String mid;
	private int layer;
	/**
	 * -1 marks that nothing has been played from this list yet; playSong compares it with the
	 * clicked index.
	 */
	private int lastPlayIndex = -1;

	public SongListFragment(CommonListActivity context, String title,
			String mid, int layer, OLMusicType musicType) {
		super(context);
		this.title = title;
		this.mid = mid;
		this.layer = layer;
		this.musicType = musicType;
	}

	@Override
	public String getPromptText() {
		return title;
	}

	@Override
	protected void onItemClicked(BeanListItem item) {
		SongItem songItem = (SongItem) item;
		// The position in items is the index handed to the player and stored as lastPlayIndex.
		int index = items.indexOf(item);
		// A click plays rows with layer null, 0 or 1, the rows the page loader keeps as songs;
		// onRightFling accepts only null or 1.
		if (songItem.getLayer() == null || songItem.getLayer() <= 1) {
			if (Fusion.isEmpty(songItem.getDownloadLink())) {
				requestPlayUrl(songItem, index);
			} else {
				playSong(songItem, index);
			}
		} else {
			// The nested list keeps this title and uses the row's id as its mid and the row's
			// layer as its layer.
			mActivity.enter(new SongListFragment(mActivity, title, songItem
					.getId(), songItem.getLayer(), musicType));
		}
	}

	@Override
	public void onRightFling() {
		// Right fling reads the activity's displayed list; it does nothing unless the first row is
		// a SongItem.
		List<BaseItem2> listItems = mActivity.mItemList;
		BaseItem2 fstItem = listItems.get(0);
		if (fstItem instanceof SongItem) {
			int selected = mActivity.mListView.getSelectedPosition();
			// -1 means no row is selected, which ends in the spoken hint below.
			if (selected != -1) {
				BaseItem2 item = listItems.get(selected);
				if (item instanceof SongItem) {
					SongItem songItem = (SongItem)item;
					// Only layer null or 1 counts here, so a layer-0 row, which a click would
					// play, gets the hint instead.
					if (songItem.getLayer() == null || songItem.getLayer() == 1) {
						MusicSessionManager.getInstance().setPlaylistInfo(items, -2, selected, NetMusicActivity.lastSelectedTitle, title);
						// With no pagination yet the loader starts at page 1 with hasMore false,
						// so its loadMore fetches nothing.
						MusicSessionManager.getInstance().setNextPageLoader(new MainSongNextPageLoader(
								currentPagination == null ? 1 : currentPagination.getPage(),
								currentPagination == null ? false : currentPagination.isHasNext(), 
								musicType, mid, layer, NetMusicActivity.lastSelectedTitle, title));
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
		MusicApi.queryRankMusic(mActivity, mid, layer, nextPage, musicType.name(), 
				new QueryResponseIAsyncPostTask<BaseItem>(mActivity) {
					@Override
					public void onComplete() {
						List<BaseItem> list = response.getItems();
						if (Fusion.isEmpty(list)) {
							Fusion.syncForceTTS("没有搜索到结果！");
							// Only an empty first page leaves the fragment; an empty page 3, say,
							// is announced and the loaded rows stay.
							if (nextPage == 1) {
								SongListFragment.this.mActivity.back();
							} 
							return;
						}
						List<BeanListItem> listItems = new ArrayList<BeanListItem>();
						for (BaseItem bi : list) {
							SongItem item = new SongItem(bi.getId(), bi
									.getTitle(), bi.getDesc(), null, 0,
									musicType);
							// The layer is kept so onItemClicked can choose between playing the
							// row and opening a deeper list.
							item.setLayer(bi.getLayer());
							listItems.add(item);
						}
						setItems(listItems, response.getPage());
					}
					
					@Override
					public void onJsonParse(String jsonString) {
						response = JSON.parseObject(jsonString, new TypeReference<QueryResponse<BaseItem>>() {});
					}
				});
	}
	
	private void requestPlayUrl(final SongItem item, final int index) {
		MusicApi.queryPlayUrl(mActivity, musicType, item.getId(), null,
				new DataResponseIAsyncPostTask<String>(mActivity) {
					@Override
					public void onComplete() {
						String url = response.getObject();
						// With no URL the failure is spoken and nothing plays; the row stays
						// without a link, so a later click asks again.
						if (Fusion.isEmpty(url)) {
							Fusion.syncForceTTS("没有获取到歌曲播放链接！");
							return;
						}
						Log.d("MusicDownloadUrl", "this rank url :" + url);
						// Storing the link on the item lets the next click on this row play it
						// without another request.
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
		// Example: clicking row 3 twice calls openPlayUiIfPlaying on the second click only, and if
		// it returns true the playlist is not reset and playback not restarted.
		if (lastPlayIndex != index || !((MusicCommonListActivity)mActivity).openPlayUiIfPlaying()) {
			MusicSessionManager.getInstance().setPlaylistInfo(items, -2, index,
					NetMusicActivity.lastSelectedTitle, title);
			MusicSessionManager.getInstance().setNextPageLoader(new MainSongNextPageLoader(currentPagination == null ? 1 : currentPagination.getPage(), 
					currentPagination == null ? false : currentPagination.isHasNext(), 
					musicType, mid, layer, NetMusicActivity.lastSelectedTitle, title));
			MusicPlayService.start(mActivity, index);
		}
		// lastPlayIndex is updated even when playback was not restarted.
		lastPlayIndex = index;
	}
	
	/**
	 * Restores a list from a loader: the loader's album becomes the title, and its curPage and
	 * hasMore become the starting pagination, so paging continues where the loader stopped.
	 */
	public SongListFragment(CommonListActivity context, List<SongItem> items, MainSongNextPageLoader loader) {
		super(context);
		this.title = loader.getAlbum();
		this.mid = loader.getMid();
		this.layer = loader.getLayer();
		this.musicType = loader.getType();
		Pagination page = new Pagination();
		page.setPage(loader.getCurPage());
		page.setHasNext(loader.hasMore());
		setItems(items, page, false);
	}
}
