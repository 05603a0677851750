package com.elvator.stock.menu;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.fragment.my.MyStockGroupFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Menu for the group selected in MyStockGroupFragment: rename or delete it.
 */
public class MyStockGroupMenuFragment extends CommonListFragment
{
  private static final int CMD_RENAME = 0;
  private static final int CMD_DELETE = 1;

  private MyStockGroupFragment fragment;

  public MyStockGroupMenuFragment(CommonListActivity listActivity, MyStockGroupFragment fragment)
  {
    super(listActivity);
    this.fragment = fragment;
  }

  @Override
  public String getPromptText()
  {
    return "我的股票分组菜单界面";
  }

  @Override
  public void fillListView(List<BaseItem2> listItem)
  {
    listItem.add(new CommandItem(CMD_RENAME, "重命名"));
    listItem.add(new CommandItem(CMD_DELETE, "删除"));
  }

  @Override
  public void onCmdItemClicked(CommandItem item)
  {
    // The group list reads its own selected position, so it must be the current level again.
    mActivity.back();
    if (item.cmdStrId == CMD_RENAME) {
      fragment.renameGroup();
    } else if (item.cmdStrId == CMD_DELETE) {
      fragment.deleteGroup();
    }
  }
}
