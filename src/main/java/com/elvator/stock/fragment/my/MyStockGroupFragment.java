/*
 * Lets the user pick, create, rename and delete stock groups for the my-stocks screen, and keeps
 * the chosen group in application storage as JSON under PREFERRED_GROUP. fillListView rebuilds
 * groupList with a fixed all-stocks entry (id -1) first and the stored groups after it, so a
 * selected list position indexes groupList directly. Positions 0 and -1 are treated as "no real
 * group". Picking a group either opens a new MyStockFragment or, when one was passed in, updates
 * that fragment and returns to it. Rename and delete keep the stored preference and the owner's
 * current group in step with the database.
 */
package com.elvator.stock.fragment.my;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.elvator.common.BaseItem2;
import com.elvator.stock.DMStockApplication;
import com.elvator.stock.R;
import com.elvator.stock.db.DMStockDatabase;
import com.elvator.stock.db.MyStockGroupEntity;
import com.elvator.stock.menu.MyStockGroupMenuFragment;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class MyStockGroupFragment extends CommonListFragment
{
  /**
   * The owning stock list, or null when built with the single-argument constructor; when null, a
   * click opens a new stock list instead of updating this one.
   */
  private MyStockFragment fragment;
  
  public MyStockGroupFragment(CommonListActivity activity, MyStockFragment fragment)
  {
    super(activity);
    this.fragment = fragment;
  }
  
  public MyStockGroupFragment(CommonListActivity listActivity)
  {
    super(listActivity);
  }
  
  @Override
  public String getPromptText()
  {
    return "我的股票分组界面";
  }

  /**
   * backward makes the screen go back once the group is inserted and the list is rebuilt.
   */
  public void newGroup(final boolean backward) {
    InputDialog.openInput(this, "新建分组", null, 1, InputDialog.DefaultValidator, new InputDialog.InputListener() {
        @Override
        public void onInputted(String text) {
            MyStockGroupEntity entity = new MyStockGroupEntity();
            entity.title = text;
            DMStockDatabase.getInstance(mActivity).myStockGroupDao().insert(entity);
            Fusion.syncForceTTS("创建分组成功");
            refreshListView();
            if (backward) {
                mActivity.back();
            }
        }
    });
  }

  @Override
  public void onRightFling() {
    int pos = mActivity.getListView().getSelectedPosition();
    Log.d("selectedPosition:" + pos);
    // Position 0 is the all-stocks entry and -1 means nothing is selected; neither has a group
    // menu, so a fling there starts creating a new group instead.
    if (pos == 0 || pos == -1) {
      newGroup(false);
    } else {
      MyStockGroupMenuFragment fragment = new MyStockGroupMenuFragment(mActivity, this);
      mActivity.enter(fragment);
    }
  }

  @Override
  public void onDataItemClicked(BaseItem2 dataItem)
  {
    GroupListItem item = (GroupListItem) dataItem;
    // The whole entity is stored so that renameGrouped and doDeleteGroup can later compare its id
    // without a database lookup.
    DMStockApplication.getInstance().putString(
      "PREFERRED_GROUP", JSON.toJSONString(item.entity));
    if (fragment == null) {
      MyStockFragment stockFragment = new MyStockFragment(mActivity, item.entity);
      Fusion.syncForceTTS(mActivity.getString(R.string.enter));
      mActivity.enter(stockFragment);
    } else {
      fragment.setGroup(item.entity);
      mActivity.back();
    }
  }
  /**
   * Brings the in-memory item, the stored preference and the owning fragment's group up to date
   * after the database title changed; matches are made by id, so only the title differs.
   */
  private void renameGrouped(GroupListItem item, String newTitle) {
    item.title = newTitle;
    item.entity.title = newTitle;
    // When nothing is stored yet, the default parses to the all-stocks group with id -1, so a
    // missing preference matches only an item with that id.
    MyStockGroupEntity pg = JSON.parseObject(DMStockApplication.getInstance().getString(
            "PREFERRED_GROUP", "{\"id\":-1, \"title\":\"全部\"}"), MyStockGroupEntity.class);
    if (pg.id == item.entity.id) {
      DMStockApplication.getInstance().putString("PREFERRED_GROUP", JSON.toJSONString(item.entity));
    }
    if (fragment != null && fragment.getGroup() != null && fragment.getGroup().id == item.entity.id) {
      fragment.setGroup(item.entity);
    }
  }
  // 删除分组。 如果删除了用户在用的分组，则切换为全部分组。
  private void doDeleteGroup(GroupListItem item) {
      DMStockDatabase.getInstance(mActivity).myStockGroupDao().deleteById(item.entity);
      MyStockGroupEntity pg = JSON.parseObject(DMStockApplication.getInstance().getString(
              "PREFERRED_GROUP", "{\"id\":-1, \"title\":\"全部\"}"), MyStockGroupEntity.class);
      // Example: if the preferred group has id 7 and group 7 is deleted, the preference is reset
      // to the all-stocks group (id -1), and the owner is switched too if it is showing group 7.
      if (pg.id == item.entity.id) {
          pg = new MyStockGroupEntity(-1L, "全部");
          DMStockApplication.getInstance().putString("PREFERRED_GROUP", JSON.toJSONString(pg));
          if (fragment != null) {
              if (fragment.getGroup() != null && fragment.getGroup().id == item.entity.id) {
                  fragment.setGroup(pg);
              }
          }
      }
      Fusion.syncForceTTS("删除成功");
      refreshListView();
  }

  @Override
  public void fillListView(List<BaseItem2> listItem)
  {
    // Cleared first because every refresh calls this again; without the clear, entries would pile
    // up and selected positions would stop matching groupList.
    groupList.clear();
    groupList.add(new GroupListItem(-1L, "全部", new MyStockGroupEntity(-1L, "全部")));
    List<MyStockGroupEntity> groups = DMStockDatabase.getInstance(mActivity).myStockGroupDao().getAllGroups();
    for (MyStockGroupEntity g : groups) {
      groupList.add(new GroupListItem(g.id, g.title, g));
    }
    listItem.addAll(groupList);
  }

  public void renameGroup() {
    final int selectedPosition = mActivity.getListView().getSelectedPosition();
    // Skips the all-stocks entry and an empty selection, because neither exists in the database.
    if (selectedPosition != 0 && selectedPosition != -1) {
      final GroupListItem item = groupList.get(selectedPosition);
      InputDialog.openInput(this, "重命名分组", item.title, 1, InputDialog.DefaultValidator, new InputDialog.InputListener() {
        @Override
        public void onInputted(final String newTitle) {
          DMStockDatabase.getInstance(mActivity).myStockGroupDao().updateTitle(item.entity.id, newTitle);
          Fusion.syncForceTTS("重命名成功");
          refreshListView();
          // Runs after refreshListView has rebuilt groupList, so it updates the item captured
          // before the rebuild; the preference and owner checks only need that item's id.
          renameGrouped(item, newTitle);
          mActivity.back();
        }
      });
    }
  }

  public void deleteGroup() {
    final int selectedPosition = mActivity.getListView().getSelectedPosition();
    if (selectedPosition != 0 && selectedPosition != -1) {
      final GroupListItem item = groupList.get(selectedPosition);
      ConfirmDialog.open(mActivity, "确定删除"+ item.title + "分组吗？", confirmed -> {
        if (confirmed) {
          doDeleteGroup(item);
          mActivity.back();
        }
      });
    }
  }

  /**
   * Mirrors the rows built by fillListView: index 0 is always the all-stocks entry, and the stored
   * groups follow in DAO order.
   */
  private List<GroupListItem> groupList = new ArrayList<GroupListItem>();


  /**
   * One group row; groupId copies the entity id, and the entity is kept so that clicks, renames
   * and deletes reach the stored record.
   */
  public static class GroupListItem extends BaseItem2
  {
    public long groupId;
    
    public String title;

    public MyStockGroupEntity entity;
    
    public GroupListItem(long id, String title, MyStockGroupEntity entity)
    {
      this.groupId = id;
      this.title = title;
      this.entity = entity;
    }
    
    
    
    @Override
    protected String getItem()
    {
      return title;
    }

    @Override
    protected String getSpeakString()
    {
      return title;
    }
  }

  /**
   * Lets other screens create a group: it inserts through the given Context but neither refreshes
   * a list nor navigates back.
   */
  public static void newGroup(final CommonListFragment fragment, final Context c) {
    InputDialog.openInput(fragment, "新建分组", null, 1, InputDialog.DefaultValidator, new InputDialog.InputListener() {
      @Override
      public void onInputted(String text) {
        MyStockGroupEntity entity = new MyStockGroupEntity();
        entity.title = text;
        DMStockDatabase.getInstance(c).myStockGroupDao().insert(entity);
        Fusion.syncForceTTS("创建分组成功");
      }
    });
  }
}
