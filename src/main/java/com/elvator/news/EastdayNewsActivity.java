/*
 * Shows a two-level spoken list: the channels from the east_channel string array, then the
 * articles of the chosen channel. Clicking a channel starts a NewsListFetchThread, and its result
 * comes back through onSuccess or onError on this activity. onSuccess hands the list to
 * loadHandler in a Message, and the handler builds an article level and enters it. The article
 * level ends with a refresh row; clicking it sets reloadPending and fetches the same channel
 * again. selectedIndex and reloadPending are shared by the click listeners, the handler and
 * onBackPressed.
 */
package com.elvator.news;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;

import java.util.List;

public class EastdayNewsActivity extends ListTouchFormActivity implements NewsListFetchThread.NewsCallback {

    /**
     * Index of the channel last clicked. The handler uses it to title the article level, and the
     * refresh row uses it to fetch the same channel again.
     */
    private int selectedIndex;
    private String[] channelNames;
    /**
     * Set only by the refresh row and cleared on back. While it is true, the handler leaves the
     * current article level before entering the new one, so a refresh replaces the level instead
     * of stacking another on top.
     */
    private boolean reloadPending = false;
    private AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int whichItem, long id) {
            SpeakManager.getInstance().speakDefault("正在加载，请稍后！");
            selectedIndex = whichItem;
            // Constructing the thread is all that is done here; its result comes back through
            // onSuccess or onError on this activity.
            new NewsListFetchThread(whichItem, EastdayNewsActivity.this);
        }
    };
    private AdapterView.OnItemClickListener articleClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int whichItem, long id) {
            // Article rows are EastDayEntry objects, and the only other row is the trailing
            // refresh CommandItem, so the else branch handles the refresh.
            if (mItemList.get(whichItem) instanceof EastDayItem.EastDayEntry) {
                EastDayItem.EastDayEntry entry = (EastDayItem.EastDayEntry) mItemList.get(whichItem);
                if (entry != null) {
                    if (entry.getUrl() != null) {
                        String url = entry.getUrl();
                        NewsOperationActivity.openNews(EastdayNewsActivity.this, url, entry.getTitle());
                        return;
                    }
                }
            } else {
                reloadPending = true;
                SpeakManager.getInstance().speakDefault("正在加载，请稍后！");
                new NewsListFetchThread(selectedIndex, EastdayNewsActivity.this);
            }
        }
    };

    /**
     * Builds one CommandItem per channel name, using the name's array index as its command id;
     * clicks then report that same index as whichItem.
     */
    private ItemListPreparer channelItemsBuilder = new ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            for (int i = 0; i < channelNames.length; i++) {
                mItemList.add(new CommandItem(i, channelNames[i]));
            }
        }
    };

    private void showArticleList(List<EastDayItem.EastDayEntry> articles) {
        mItemList.clear();
        mItemList.addAll(articles);
        // Added after the articles, so refresh is always the last row; clicking it falls into
        // articleClickListener's else branch.
        mItemList.add(new CommandItem(R.string.nextpage, "刷新"));
        mListAdapter.notifyDataSetChanged();
        SpeakManager.getInstance().speakDefault("成功加载" + articles.size() + "条内容");
    }

    private class ArticleListLoader implements ItemListPreparer {
        private List<EastDayItem.EastDayEntry> articles;

        public ArticleListLoader(List<EastDayItem.EastDayEntry> articles) {
            this.articles = articles;
        }

        @Override
        public void doSomethingWithItemList() {
            showArticleList(articles);
        }

    }

    @SuppressLint("HandlerLeak")
    Handler loadHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Guards the unchecked cast below. onSuccess only sends lists that are not empty, so
            // anything else is dropped.
            if (msg.obj == null || !(msg.obj instanceof List)) {
                return;
            }
            List<EastDayItem.EastDayEntry> articles = (List<EastDayItem.EastDayEntry>) msg.obj;
            SpeakManager.getInstance().speakDefault("加载成功！");
            if (reloadPending) {
                notifyBackToPreviousLevel(EastdayNewsActivity.this);
            }
            ArticleListLoader loader = new ArticleListLoader(articles);
            // The same loader is passed in both preparer positions, so the level is always filled
            // from this article list.
            LevelInfo listLevel = new LevelInfo(null, articleClickListener, loader, loader);
            listLevel.setStrings(channelNames[selectedIndex] + "类别列表界面", channelNames[selectedIndex] + "类别列表界面, " + "该界面是个列表界面，每项为不同的新闻类别，选中并点击，进入相应的新闻类别");
            notifyNewLevelEnter(EastdayNewsActivity.this, listLevel);
        }
    };

    @Override
    public void onSuccess(final List<EastDayItem.EastDayEntry> articles) {
        // A null or empty result is only announced and never reaches the handler, so the current
        // level stays as it is.
        if (articles == null || articles.size() == 0) {
            SpeakManager.getInstance().speakDefault("没有获取到新闻内容");
            return;
        }
        Message message = new Message();
        message.what = 0;
        message.obj = articles;
        loadHandler.sendMessage(message);
    }

    @Override
    public void onError(String errorMessage) {
        SpeakManager.getInstance().speakDefault(errorMessage);
    }

    @Override
    public void onBackPressed() {
        // Level 1 is the channel list. Deeper levels are popped here, and clearing reloadPending
        // makes the next load push a new level without popping first.
        if (mCurrentLevel > 1) {
            reloadPending = false;
            SpeakManager.getInstance().speakPriorityDefault("返回");
            notifyBackToPreviousLevel(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        channelNames = getResources().getStringArray(R.array.east_channel);

        LevelInfo channelPage = new LevelInfo(null, channelClickListener, channelItemsBuilder, channelItemsBuilder);
        channelPage.setStrings("东方头条列表界面", ",该界面是东方头条列表界面，共列出了14个频道分类，您可以点击进入查看相应频道的头条新闻");
        notifyNewLevelEnter(this, channelPage);
    }
}
