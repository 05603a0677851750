/*
 * A news browser driven by a server, with two levels. The first level lists the main categories
 * for a NewsEnum taken from the "newsType" extra, and the second lists the articles in the chosen
 * category. Each fragment's syncItems sends a NetworkRequestDialog request with its parameters as
 * headers. parseData turns the JSON into a QueryResponse stored in response, and onDataSaved reads
 * it to fill the list. Opening a category pushes a PartNewsListFragment, and opening an article
 * passes its URL to NewsOperationActivity.openNews.
 */
package com.elvator.news;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.book.entity.BaseItem;
import com.elvator.news.entity.NewsEnum;
import com.elvator.book.entity.PartItem;
import com.elvator.news.entity.QueryResponse;
import com.elvator.news.service.AutoReadService;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

import app.news.NetworkRequestDialog;
import app.news.NewsListFragment;
import app.news.QueryResultTask;

public class GetNewsActivity extends CommonListActivity {

	public class CategoryListFragment extends NewsListFragment {

		private NewsEnum newsEnum;

		public CategoryListFragment(CommonListActivity a, NewsEnum newsEnum) {
			super(a);
			this.newsEnum = newsEnum;
		}

		@Override
		protected void openItem(BeanListItem n) {
			// Category rows are built with their PartItem as the entity in onDataSaved, so this
			// cast matches what was stored.
			PartItem part = (PartItem) n.getEntity();
			GetNewsActivity.this.enter(new PartNewsListFragment(mActivity, part));
		}

		@Override
		public String getPromptText() {
			return newsEnum.getDescription() + "分类界面";
		}

		@Override
		protected void syncItems(int page) {
			String msg = "获取" + newsEnum.getDescription();
			NetworkRequestDialog dialog = new NetworkRequestDialog(mActivity, "", msg);
			// The enum constant's name tells the server which source to query.
			dialog.setHeader("methodType", newsEnum.name());
			// Host and port come from the dmlive.address system property, with a fixed default.
			dialog.request("http://" + System.getProperty("dmlive.address", "203.0.113.10:8080") + "/dmlive/client/queryNewsMainCategory.do",
					new QueryResultTask<PartItem>(mActivity) {

						@Override
						public void onDataSaved() {
							List<PartItem> items = response.getItems();
							if (Fusion.isEmpty(items)) {
								Fusion.syncTTS("没有获取到新闻主分类列表！");
								return;
							}
							Fusion.syncTTS("共搜索到" + items.size() + "条结果~");
							List<BeanListItem> listItems = new ArrayList<BeanListItem>();
							for (PartItem p : items) {
								listItems.add(new BeanListItem(p.getTitle(), p));
							}
							// Category lists carry no paging data, so null is passed where the
							// article list passes response.getPage().
							CategoryListFragment.this.appendItems(listItems, null);
						}

						@Override
						public void parseData(String json) {
							// Fills response, which onDataSaved then reads.
							response = JSON.parseObject(json,
									new TypeReference<QueryResponse<PartItem>>() {
									});
						}
					});
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String type = getIntent().getStringExtra("newsType");
		// With no extra, the list defaults to NEWSTENCENT. A value that is not empty must match a
		// constant name exactly, or valueOf throws IllegalArgumentException.
		NewsEnum newsEnum = Fusion.isEmpty(type) ? NewsEnum.NEWSTENCENT : NewsEnum.valueOf(type);
		CategoryListFragment fragment = new CategoryListFragment(this, newsEnum);
		enter(fragment);
	}

	public class PartNewsListFragment extends NewsListFragment {

		/**
		 * Continuation value that the server returns in the page data and that is sent back as
		 * param1 on the next request; it is null for the first request.
		 */
		private String nextParam = null;
		private PartItem partItem;

		public PartNewsListFragment(CommonListActivity a, PartItem part) {
			super(a);
			this.partItem = part;
		}

		@Override
		protected void openItem(BeanListItem n) {
			// The row's entity is read as the article URL and the row text as its title.
			String url = (String) n.getEntity();
			NewsOperationActivity.openNews(mActivity, url, n.getItem());
		}

		@Override
		public String getPromptText() {
			return partItem.getTitle() + "列表界面";
		}

		@Override
		protected void syncItems(final int page) {
			String msg = "获取" + partItem.getTitle() + "列表";
			NetworkRequestDialog dialog = new NetworkRequestDialog(mActivity, "", msg);
			dialog.setHeader("id", String.valueOf(partItem.getId()));
			dialog.setHeader("page", String.valueOf(page));
			dialog.setHeader("page", String.valueOf(page));
			dialog.setHeader("param1", nextParam);
			dialog.request("http://" + System.getProperty("dmlive.address", "203.0.113.10:8080") + "/dmlive/client/queryNewsSourcelist.do", new QueryResultTask<BaseItem>(mActivity) {
				
				@Override
				public void onDataSaved() {
					List<BaseItem> items = response.getItems();
					if (Fusion.isEmpty(items)) {
						Fusion.syncTTS("没有获取到" + partItem.getTitle() + "列表！");
						return;
					}
					List<BeanListItem> listItems = new ArrayList<BeanListItem>();
					for (BaseItem i : items) {
						listItems.add(new BeanListItem(i.getTitle(), i.getDesc(), i.getRequestUrl()));
					}
					// Page 1 replaces the auto-read queue and later pages extend it, so
					// auto-reading follows the list as it grows.
					if (page == 1) {
						AutoReadService.replaceReadItems(listItems);
					} else {
						AutoReadService.appendReadItems(listItems);
					}
					PartNewsListFragment.this.appendItems(listItems, response.getPage());
					// Stored after appending, so the next syncItems call continues from this page.
					nextParam = response.getPage().getParam1();
					Fusion.syncForceTTS("成功加载" + response.getItems().size() + "条内容！");
				}

				@Override
				public void parseData(String json) {
					response = JSON.parseObject(json, new TypeReference<QueryResponse<BaseItem>>() {
					});
				}
			});
		}
	}
}
