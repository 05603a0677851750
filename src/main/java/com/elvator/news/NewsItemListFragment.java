/*
 * Lists the articles of one NewsMoreTypeEnum category and opens a chosen article in the
 * auto-reader. syncItems requests a page by the category's interface id, wraps each BaseItem as a
 * BeanListItem that keeps the BaseItem as its entity, registers the articles with AutoReadService
 * and appends them with pagination. openItem later casts that entity back and uses its first
 * LiveUrlData entry.
 */
package com.elvator.news;

import app.news.NewsArticleApi;
import app.news.NewsListFragment;

import com.elvator.news.chanel.BeanListItem;
import com.elvator.book.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.news.entity.NewsMoreTypeEnum;
import com.elvator.news.entity.Pagination;
import com.elvator.news.service.AutoReadService;
import com.elvator.news.service.NewsAutoReadActivity;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class NewsItemListFragment extends NewsListFragment {
	
	private NewsMoreTypeEnum moreType;
	
	public NewsItemListFragment(CommonListActivity activity, NewsMoreTypeEnum moreType) {
		super(activity);
		this.moreType = moreType;
	}

	@Override
	protected void openItem(BeanListItem beanListItem) {
		// The cast holds because syncItems stores each BaseItem as the list item's entity.
		BaseItem baseItem = (BaseItem)beanListItem.getEntity();
		List<LiveUrlData> artiDatas = baseItem.getDatas();
		if (Fusion.isEmpty(artiDatas)) {
			Fusion.syncForceTTS("没有获取到新闻文本内容");
			return;
		}
		LiveUrlData data = artiDatas.get(0);
		if (data == null) {
			Fusion.syncForceTTS("没有获取到新闻文本内容！");
			return;
		}
		
		// Sets the static AutoReadService.currentItem before launching the reader. The second
		// argument is the first data entry's URL, and the third is the base item's request URL.
		AutoReadService.currentItem = new BeanListItem(beanListItem.getItem(), data.getUrl(), baseItem.getRequestUrl());
		
		NewsAutoReadActivity.launchReader(mActivity);
	}

	@Override
	public String getPromptText() {
		return moreType.getName() + "列表界面";
	}

	@Override
	protected void syncItems(final int page) {
		NewsArticleApi.queryArticles(mActivity, page, moreType.getInterfaceId(), new NewsArticleApi.ArticleCallback() {
			
			@Override
			public void onArticles(List<BaseItem> articles, Pagination pagination) {
				if (Fusion.isEmpty(articles)) {
					Fusion.syncForceTTS("没有获取到新闻数据！");
					// Only an empty first page closes the screen; an empty later page just
					// announces the failure and keeps what is listed.
					if (page == 1)
						mActivity.back();
					return;
				}
				List listItems = new ArrayList<>();
				for (BaseItem baseItem : articles) {
            		listItems.add(new BeanListItem(baseItem.getTitle(), baseItem.getDesc(), baseItem));
            	}
				// Passes true only for page 1, so the first page is flagged differently from later
				// pages appended to it.
				AutoReadService.addBaseItems(articles, page == 1 ? true : false);
				appendItems(listItems, pagination);
				// Announces the size of the inherited items field, read after appendItems.
				Fusion.syncForceTTS("成功加载" + items.size() + "条内容！");
			}
		});
	}
	
}
