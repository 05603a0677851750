/*
 * Offers two shortcut targets for one file. When one is chosen, the file's absolute path goes to
 * the matching external app through an explicit intent. Ids 0 and 1 on the command items tie each
 * entry to its case in onCmdItemClicked.
 */
package com.elvator.filemanager;

import android.content.Intent;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class ShortcutMenuFragment extends CommonListFragment {
    private final FileItem fileItem;

    public ShortcutMenuFragment(CommonListActivity mainActivity, FileItem fileItem) {
        super(mainActivity);

        this.fileItem = fileItem;
    }

    @Override
    public void fillListView(List<BaseItem2> listModel) {
        listModel.add(new CommandItem(0, "发送到自定义快捷菜单"));
        listModel.add(new CommandItem(1, "发送到桌面"));
    }

    @Override
    public String getPromptText() {
        return "快捷方式选择";
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        // Each case sets a fixed action and package, so only that package can receive the intent.
        // If starting fails, for example because the package is not installed, the user hears a
        // prompt to install a newer version and try again.
        switch (item.cmdStrId) {
            case 0:
                try {
                    Intent intent = new Intent("com.elvator.phoneapp.action.createfileshortcut");
                    intent.setPackage("com.elvator.phoneapp");
                    intent.putExtra("path", fileItem.getFile().getAbsolutePath());
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    Fusion.syncTTS("请安装新版蓝舟安卓后在试");
                }
                break;
            case 1:
                try {
                    Intent intent = new Intent("com.elvator.desktop.action.createfileshortcut");
                    intent.setPackage("com.elvator.desktop");
                    intent.putExtra("path", fileItem.getFile().getAbsolutePath());
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    Fusion.syncTTS("请安装新版蓝舟桌面后在试");
                }
                break;
        }
    }
}
