/*
 * Drives a three-level spoken list UI on top of ListTouchFormActivity. Level 1 lists channel names
 * from a string array. Level 2 lists the NewsChannels entries whose type matches the clicked
 * item's cmdStr. Level 3 shows news fetched page by page through NewsFetchThread. The shared page
 * counter and selectedChannel tie the click listeners to the fetch callbacks: a category click
 * resets page to 1, the trailing "load more" item raises it, and empty or failed results step it
 * back. Results are forwarded through messageHandler, which either enters level 3 for page 1 or
 * appends to the shown list.
 */
package com.elvator.news;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.news.chanel.NewsChannels;
import com.elvator.news.chanel.NewsChannels.NewsChannel;

import java.util.ArrayList;
import java.util.List;

public class SinaNewsActivity extends ListTouchFormActivity implements NewsFetchThread.FetchCallback{

	/**
	 * This is a 1-based page of the selected channel; showNewsList and messageHandler test page ==
	 * 1 to choose between replacing the list and appending to it.
	 */
	private int page = 1;
	private NewsChannel selectedChannel;
	
	@Override
	public void onBackPressed() {
		// Above level 1, back steps up one level instead of closing the activity.
		if(mCurrentLevel > 1) {
			SpeechManager.getInstance().speakNow("返回");
			this.notifyBackToPreviousLevel(this);
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must be set before notifyNewLevelEnter, because itemListLoader reads channelNames
		// to fill level 1.
		channelNames = getResources().getStringArray(R.array.sina_channel_1);
			LevelInfo level1Info = new LevelInfo(null,
                channelClickListener, itemListLoader, itemListLoader);
		level1Info.setStrings(
				"新浪新闻列表界面",
				"," +
				"该界面是新浪新闻列表界面，共列出了12个频道分类，" +
				"您可以点击进入查看相应频道的头条新闻");
		notifyNewLevelEnter(this, level1Info);
	}

	private AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedIndex = position;
			SpeechManager.getInstance().speak("正在加载，请稍后！");
			// The clicked item's cmdStr becomes the type filter for the level-2 channel list.
			CmdListItem item = (CmdListItem) mItemList.get(position);
			ChannelListLoader channelLoader = new ChannelListLoader(item.cmdStr);
			LevelInfo level2Info = new LevelInfo(
					null,
					categoryClickListener, channelLoader, channelLoader
					);
			level2Info.setStrings(
					channelNames[selectedIndex] + "类别列表界面",
					channelNames[selectedIndex]+
					"类别列表界面, 该界面是个列表界面，每项为不同的新闻类别，选中并点击，进入相应的新闻类别");
			notifyNewLevelEnter(SinaNewsActivity.this, level2Info);
		}
	};
	
	private class ChannelListLoader implements ItemListPreparer
	{
		private String type;
		
		public ChannelListLoader(String type)
		{
			this.type = type;
		}
	
		@Override
		public void doSomethingWithItemList() {
			List<NewsChannel> listChannel  = new ArrayList<NewsChannel>();
			for(NewsChannel channel : NewsChannels.channels) {
				// If no channel matches, level 2 is shown empty.
				if(channel.getType().equals(type)) {
					listChannel.add(channel);
				}
			}
			mItemList.clear();
			mItemList.addAll(listChannel);
			mListAdapter.notifyDataSetChanged();
		}
	}

	private AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SpeechManager.getInstance().speak("正在加载，请稍后！");
			// The counter is reset so that the reply is handled as a first page and opens level 3
			// rather than being appended.
			page = 1;
			selectedChannel = (NewsChannel) mItemList.get(position);
			new NewsFetchThread(selectedChannel.getUrl(), page, SinaNewsActivity.this);
		}
	};
	
	@Override
	public void onNewsLoaded(List<BeanListItem> newsList) {
		// An empty page rolls the counter back so the next "load more" asks for the same page
		// again; for example, an empty page 3 leaves page at 2.
		if(newsList == null || newsList.size() == 0) {
			SpeechManager.getInstance().speak("没有获取到新闻内容");
			if(page > 1) page--;
			return;
		}		
		Message message = new Message();
		message.what = 0;
		message.obj = newsList;
		messageHandler.sendMessage(message);
	}

	@Override
	public void onError(String info) {
		// This is the same rollback as for an empty result, so a failed "load more" can be
		// retried.
		if(page > 1) page--;
		SpeechManager.getInstance().speak(info);
	}

	@SuppressLint("HandlerLeak") Handler messageHandler = new Handler(){
		  @Override
         public void handleMessage(Message msg) {
			  Object list = msg.obj;
			   if (list != null && list instanceof List) {
				   List<BeanListItem> beanList =(List<BeanListItem>) list;	
					// Later pages are appended to the current level; only page 1 opens a new
					// level.
					if (page != 1) {				
						SpeechManager.getInstance().speakNow("成功加载" + beanList.size() + "条新闻");
						showNewsList(beanList);		
						return;
					}
					// The loader keeps the fetched list so the level can fill itself from it when
					// the base class asks.
					NewsListLoader listLoader = new NewsListLoader(beanList);
					LevelInfo level3Info = new LevelInfo(null,
				               newsClickListener, listLoader, listLoader);
					level3Info.setStrings(selectedChannel.getTitle() + "类别列表界面",
							selectedChannel.getTitle() +
							"类别列表界面,该界面是新闻列表界面，列出了今日头条最新获取的新闻列表，最后一项为加载更多，点击可以获取更多内容");
					notifyNewLevelEnter(SinaNewsActivity.this, level3Info);
			   }
		  }
	};
	
	private class NewsListLoader implements ItemListPreparer
	{
		private List<BeanListItem> newsList;
		
		public NewsListLoader(List<BeanListItem> list)
		{
			this.newsList = list;
		}
	
		@Override
		public void doSomethingWithItemList() {
			showNewsList(newsList);
		}		
	}
	 
	/**
	 * The list always ends with a CmdListItem "load more" entry, which newsClickListener
	 * recognises because it is not a BeanListItem.
	 */
	private void showNewsList(List<BeanListItem> beanList) {
		  if(page == 1) {
				mItemList.clear();
			}
			else {
				// drop the trailing "load more" entry before appending the next page
				mItemList.remove(mItemList.size() - 1);
			}
			mItemList.addAll(beanList);
			mItemList.add(new CmdListItem(R.string.nextpage, "加载更多"));
			mListAdapter.notifyDataSetChanged();
	}
	
	private int selectedIndex;
	
	private AdapterView.OnItemClickListener newsClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Any item that is not a BeanListItem is the trailing "load more" entry.
			if(mItemList.get(position) instanceof BeanListItem) {
				BeanListItem item = (BeanListItem) mItemList.get(position);
				// getEntity carries the article URL; items without one do nothing.
				if(item ==null || item.getEntity()==null) return;
				
				String url = (String)item.getEntity();
				NewsOperationActivity.openNews(SinaNewsActivity.this, url, item.getItem());
			}
			else {
				// The counter is raised before the fetch, and onNewsLoaded or onError lowers it
				// again if the page brings nothing.
				page ++;
				SpeechManager.getInstance().speak("正在加载，请稍后！");
				new NewsFetchThread(selectedChannel.getUrl(), page, SinaNewsActivity.this);
			}
		}
	};
	
	private String[] channelNames;
	
	private ItemListPreparer itemListLoader = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			for(int i=0; i<channelNames.length; i++) {
				// Index i is the item's command value, so a level-1 position matches its index in
				// channelNames.
				mItemList.add(new CmdListItem(i, channelNames[i]));
			}
		}
	};
}
