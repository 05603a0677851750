/*
 * Shows a full-screen list dialog whose contents come from a history of ListPage objects. onCreate
 * fills the list from the current page and wires item clicks and two gestures to it. navigateTo
 * switches page, adds it to the history if absent, speaks its title and refills the items list.
 * onBackPressed drops the last history entry and navigates to the new last one, or dismisses at
 * the top level; navigateTo and refresh treat a page with no items as a back press.
 */
package app.audioclip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.music.R;

import java.util.ArrayList;
import java.util.List;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

/**
 * 可逐级跳转的全屏列表对话框.
 * 点击命令项交给当前页面处理，返回时回到上一级页面，在顶级页面返回则关闭本窗口.
 */
public class NavigableListDialog extends Dialog implements AdapterView.OnItemClickListener {
    /**
     * Cleared and refilled from the current page on each navigation or refresh; click positions
     * index into it.
     */
    private final List<BaseItem2> items;
    /**
     * The first entry is the initial page, and a size of 1 means back closes the dialog.
     */
    private final List<ListPage> history;
    private ListPage current;
    /**
     * Assigned only in onCreate, so navigateTo and refresh must not produce items before the
     * dialog has been created.
     */
    private BaseAdapter adapter;

    public static void open(final Activity activity, final String initialTitle, final ListPage initialPage) {
        //打开时朗读一下初始的标题
        SpeechManager.getInstance().speakDefault(initialTitle);
        new NavigableListDialog(activity, initialPage).show();
    }

    public NavigableListDialog(final Context context, final ListPage initialPage) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.items = new ArrayList<>();
        this.current = initialPage;
        this.history = new ArrayList<>();
        this.history.add(initialPage);//初始菜单
    }

    /**
     * 跳转到指定的子分页.
     * @param page 要跳转的分页
     */
    public void navigateTo(final ListPage page) {
        this.current = page;//要显示的新页面
        // Since an existing page is not re-added and later entries stay, going to an ancestor
        // keeps the history: with history A, B, navigateTo(A) shows A but keeps B, and back then
        // removes B and shows A again.
        if (!this.history.contains(page))//如果已经在历史记录中就不要再添加一次
            this.history.add(page);
        SpeechManager.getInstance().speakDefault(this.current.getTitle());//朗读标题

        this.items.clear();
        this.current.populateItems(this.items);//生成新的项目列表
        // An empty page triggers a back press, which removes the last history entry and shows the
        // entry before it, or closes the dialog at the top level; this can repeat through several
        // empty pages.
        if (this.items.isEmpty()) this.onBackPressed();
        else this.adapter.notifyDataSetChanged();
    }

    /**
     * 重新生成当前页面的列表.
     */
    public void refresh() {
        this.items.clear();
        this.current.populateItems(this.items);//生成新的项目列表
        if (this.items.isEmpty()) this.onBackPressed();
        else this.adapter.notifyDataSetChanged();
    }

    /**
     * 如果回到顶级页面则会关闭本窗口，否则后退到上一级.
     */
    @Override
    public void onBackPressed() {
        // With one entry left only the initial page remains, so back closes the dialog instead of
        // removing it.
        if (this.history.size() <= 1) {
            SpeechManager.getInstance().speakPriorityDefault("返回");
            this.dismiss();
        } else {
            this.history.remove(this.history.size() - 1);//删除最后一项
            final ListPage parent = this.history.get(this.history.size() - 1);//显示前一个
            SpeechManager.getInstance().speakDefault("返回，" + parent.getTitle());//朗读标题
            // The parent is already in the history, so navigateTo does not add it again; if it
            // yields no items it backs out once more.
            this.navigateTo(parent);//跳转到这个页面
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.list);

        final Context context = this.getContext();
        //经典列表
        final CommonGestureListView lv_list = (CommonGestureListView) this.findViewById(R.id.list);
        //设置经典列表的风格样式
        final int listtouchformtheme = Settings.System.getInt(context.getContentResolver(), "ListTouchFormSet",
                ListTouchFormActivity.LISTTOUCHFORMTHEME_1);
        // The style comes from the system setting ListTouchFormSet, defaulting to theme 1; any
        // other value leaves the list's own styling.
        if (listtouchformtheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            lv_list.setBackgroundResource(R.color.common_list_bg);
            lv_list.setDivider(context.getResources().getDrawable(R.color.common_list_divider));
            lv_list.setDividerHeight(1);
        } else if (listtouchformtheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            lv_list.setBackgroundResource(R.color.common_list_bg_2);
            lv_list.setDivider(context.getResources().getDrawable(R.color.common_list_divider_2));
            lv_list.setDividerHeight(1);
        }
        //手势，执行当前页面的附加操作
        lv_list.setGestureAction(4, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot sample) {
                NavigableListDialog.this.current.onExtraAction();
            }
        });
        //手势，返回
        lv_list.setGestureAction(3, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot sample) {
                NavigableListDialog.this.onBackPressed();
            }
        });
        // Unlike navigateTo and refresh, this first fill does not check for emptiness, so an empty
        // initial page shows an empty list.
        this.current.populateItems(this.items);//初始化数据

        lv_list.setExtendsTouchFormActivity(false);
        lv_list.setItemsData(this.items);//把数据设进去
        this.adapter = ((BaseAdapter) lv_list.getAdapter());
        lv_list.setOnItemClickListener(this);
    }

    /**
     * 列表项被点击.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Both handlers receive this dialog, so a page can call navigateTo or refresh from a
        // click.
        final BaseItem2 li = this.items.get(position);
        //命令项交给 onSubItemClick 处理，其余交给 onItemSelected
        if (li instanceof CommandItem) this.current.onSubItemClick(this, (CommandItem) li);
        else this.current.onItemSelected(this, li);
    }

    /**
     * Subclasses must supply items and a title, while the click and extra-action hooks do nothing
     * unless overridden. History checks use equals, so pages that compare equal count as already
     * visited.
     */
    public static abstract class ListPage {
        /**
         * 填充列表，由子类实现.
         *
         * @param items 列表中要填充的项
         */
        public abstract void populateItems(List<BaseItem2> items);

        /**
         * 列表项被点击了，但此项不是命令项.
         */
        public void onItemSelected(final NavigableListDialog dialog, final BaseItem2 clicked) {
        }

        public void onSubItemClick(final NavigableListDialog dialog, final CommandItem subClicked) {
        }

        public void onExtraAction() {
        }

        public abstract String getTitle();
    }
}
