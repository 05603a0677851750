/*
 * Screen that lists the news items already read aloud and lets the user reopen one in the reader.
 * The list is built from, and clicks index into, the same static AutoReadService.readItems list.
 */
package com.elvator.news.service;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.BaseItem2;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class NewReadHistoryActivity extends CommonListActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    enter(new HistoryListFragment(this));
  }

  class HistoryListFragment extends CommonListFragment {
    public HistoryListFragment(CommonListActivity activity) {
      super(activity);
    }

    @Override
    public void fillListView(List<BaseItem2> items) {
      // Appends to the list it is given, so the displayed order matches readItems and positions
      // line up with onItemClick.
      items.addAll(AutoReadService.readItems);
    }

    @Override
    public String getPromptText() {
      return "新闻播放历史列表界面";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
      // pos is used as an index into readItems; this holds only while that list has not changed
      // since the view was filled.
      BeanListItem selected = AutoReadService.readItems.get(pos);
      // Sets the current index and item before launching, so the reader starts from the chosen
      // entry.
      AutoReadService.currentIndex = pos;
      AutoReadService.currentItem = selected;
      NewsAutoReadActivity.launchReader(mActivity);
    }
  }
}
