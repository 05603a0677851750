/*
 * Keeps paging state for a song list so that later pages can be fetched after the list fragment is
 * gone. The constructor chosen sets the mode: one takes a rank list's mid and layer, the other a
 * search keyword and sets isSearch. loadCurPage fetches curPage through a task the caller
 * supplies, and that task leaves this loader's state untouched. loadMore fetches curPage + 1
 * silently through the internal postTask, whose onComplete filters the rows, updates hasMore and
 * curPage and hands the new rows to the handler set through setHandler.
 */
package com.elvator.music.qq;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.BaseItem2;
import com.elvator.music.MusicApi;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.news.entity.Pagination;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class MainSongNextPageLoader {
	private int curPage;
	private boolean hasMore;
	private OLMusicType type;
	private String mid; // 排行榜
	/**
	 * The search constructor leaves layer at 0, and both search calls still pass it to MusicApi.
	 */
	private int layer; // 排行榜
	private boolean isSearch = false; // 搜索
	private String keyword; // 搜索
	/**
	 * The loading methods never read website or album; SongListFragment's loader constructor takes
	 * the album as its title.
	 */
	private String website; // 歌单大页面信息
	private String album; // 歌单专辑大页面信息
	/**
	 * With no handler set, a loaded page still advances curPage and hasMore but its rows are
	 * dropped.
	 */
	private CommonListFragment.RefreshRequestHandler handler;
	
	public MainSongNextPageLoader() {
	}
	
	public MainSongNextPageLoader(int curPage, boolean hasMore, OLMusicType type, String mid, int layer, String website, String album) {
		this.curPage = curPage;
		this.hasMore = hasMore;
		this.type = type;
		this.mid = mid;
		this.layer = layer;
		this.website = website;
		this.album = album;
	}
	
	public MainSongNextPageLoader(int curPage, boolean hasMore, OLMusicType type, String keyword, String website, String album) {
		this.curPage = curPage;
		this.hasMore = hasMore;
		this.type = type;
		this.isSearch = true;
		this.keyword = keyword;
		this.website = website;
		this.album = album;
	}
	
	public void loadCurPage(Activity activity, QueryResponseIAsyncPostTask<BaseItem> postTask)
	{
		if (isSearch) {
			MusicApi.searchMusic(activity, layer, curPage, keyword, type, postTask); 
		} else {
			MusicApi.queryRankMusic(activity, mid, layer, curPage, type.name(), postTask);
		}
	}
	
	/**
	 * curPage only advances in postTask.onComplete, so until a response arrives it still names the
	 * last loaded page and another call asks for the same page again.
	 */
	public void loadMore() 
	{
		if (!hasMore()) {
			return;
		}
		if (isSearch) {
			MusicApi.searchMusicSilent(layer, curPage + 1, keyword, type, postTask);
		} else {
			MusicApi.queryRankMusicSilent(mid, layer, curPage + 1, type.name(), postTask);
		}
	}
	
	public String getAlbum() {
		return album;
	}
	public int getCurPage() {
		return curPage;
	}
	public String getKeyword() {
		return keyword;
	}

	public int getLayer() {
		return layer;
	}
	
	public String getMid() {
		return mid;
	}

	public OLMusicType getType() {
		return type;
	}
	
	public String getWebsite() {
		return website;
	}
	
	public boolean hasMore() {
		return hasMore;
	}
	
	public boolean isSearch() {
		return isSearch;
	}
	
	public void setAlbum(String album) {
		this.album = album;
	}
	
	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
	
	public void setHandler(CommonListFragment.RefreshRequestHandler handler) {
		this.handler = handler;
	}
	
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	
	public void setLayer(int layer) {
		this.layer = layer;
	}
	
	public void setMid(String mid) {
		this.mid = mid;
	}
	
	public void setSearch(boolean isSearch) {
		this.isSearch = isSearch;
	}
	
	public void setType(OLMusicType type) {
		this.type = type;
	}
	
	public void setWebsite(String website) {
		this.website = website;
	}
	
	/**
	 * Though declared last, this initializer runs like every instance field initializer before any
	 * constructor body.
	 */
	private QueryResponseIAsyncPostTask<BaseItem> postTask = new QueryResponseIAsyncPostTask<BaseItem>() {
		@Override
		public void onComplete() {
			Pagination page = response.getPage();
			List<BaseItem> list = response.getItems();
			// An empty page ends the list: hasMore turns false and curPage stays, so loadMore
			// asks for nothing further.
			if (Fusion.isEmpty(list)) {
				hasMore = false;
				return;
			}
			List<BaseItem2> listItems = new ArrayList<BaseItem2>();
			for (BaseItem bi : list) {
				// Rows with a layer above 1 are skipped, while null, 0 and 1 are kept as songs; a
				// page of only layer-2 rows still advances curPage and yields an empty list.
				if (bi.getLayer() != null && bi.getLayer() > 1) {
					continue;
				}
				listItems.add(new SongItem(bi.getId(), bi.getTitle(), bi
						.getDesc(), null, 0, type));
			}
			hasMore = page.isHasNext();
			// Example: after page 1, a non-empty page-2 response moves curPage to 2 and hasMore to
			// that page's hasNext.
			++curPage;
			if (handler != null) {
				handler.onRefreshRequest(listItems);
			}
		}
		
		@Override
		public void onJsonParse(String jsonString) {
			// onComplete reads the response this parse stores.
			response = JSON.parseObject(jsonString, new TypeReference<QueryResponse<BaseItem>>() {});
		}
	};
}
