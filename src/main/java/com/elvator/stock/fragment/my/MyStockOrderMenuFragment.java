/*
 * Offers six sort orders for the my-stocks list: name, code and add time, each ascending and
 * descending. Choosing one hands the item to the owning MyStockFragment, announces it by speech
 * and returns to the list.
 */
package com.elvator.stock.fragment.my;

import com.elvator.common.BaseItem2;
import com.elvator.stock.bean.SortOptionListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class MyStockOrderMenuFragment extends CommonListFragment
{
  private MyStockFragment fragment;
  
  /**
   * fragment is used without a null check on click, so it must not be null.
   */
  MyStockOrderMenuFragment(CommonListActivity listActivity, MyStockFragment fragment)
  {
    super(listActivity);
    this.fragment = fragment;
  }
  
  @Override
  public String getPromptText()
  {
    return "我的股票排序菜单界面";
  }

  @Override
  public void fillListView(List<BaseItem2> listItem)
  {
    // Each item pairs a spoken label with a sort key and a flag that is true for the descending
    // (倒序) variants.
    listItem.add(new SortOptionListItem("股票名称正序", "stockname", false));
    listItem.add(new SortOptionListItem("股票名称倒序", "stockname", true));
    listItem.add(new SortOptionListItem("股票代码正序", "stockcode", false));
    listItem.add(new SortOptionListItem("股票代码倒序", "stockcode", true));
    listItem.add(new SortOptionListItem("添加时间正序", "mystockaddtime", false));
    listItem.add(new SortOptionListItem("添加时间倒序", "mystockaddtime", true));
  }

  @Override
  public void onDataItemClicked(BaseItem2 dataItem)
  {
    SortOptionListItem item = (SortOptionListItem) dataItem;
    fragment.setSortOptionListItem(item);
    Fusion.syncTTS("已切换到" + item.getItem());
    mActivity.back();
  }
}
