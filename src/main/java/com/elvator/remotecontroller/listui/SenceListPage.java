/*
 * Lists the saved scenes of one controller and opens the editor on them. Scene files live in
 * filesDir/sences and belong to a controller when their name ends in a dot and its id. Picking a
 * scene deserializes its AirCondition and hands it to SenceEditListPage; the add entry asks for a
 * name and opens the editor on a fresh air instance from the controller. Files are written,
 * renamed and deleted only by the editor page.
 */
package com.elvator.remotecontroller.listui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.air.AirCondition;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.InputDialog;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

public class SenceListPage extends CommonList {

    private final Controller mController;

    public SenceListPage(CommonListActivity actv, Controller controller) {
        super(actv);
        this.mController = controller;
    }
    
    /**
     * Creates the directory on first use so listFiles has a directory to read; listFiles can still
     * return null, which fillListView checks.
     */
    private File[] getSences(final long controllerId) {
        File senceDir = new File(mActivity.getFilesDir() + File.separator + "sences");
        if (!senceDir.exists()) {
            senceDir.mkdir();
        }
        return senceDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Only the suffix is matched: for id 7, Home.7 matches while Home.17 does not.
                return pathname.getName().endsWith("."+controllerId);
            }});
    }
    
    private boolean isExisted(String name) {
        File senceFile = new File(mActivity.getFilesDir() + File.separator + "sences" + File.separator + name + "." + mController.getId());
        return senceFile.exists();
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        list.add(new CommandListItem(-1,
                mActivity.getString(R.string.list_controller_sence_add), "",
                "新建一个情景,您需要提供名字和情景包含的空调元素,如温度等等"));
        File[] files = getSences(mController.getId());
        if (files != null && files.length > 0)
            for (File file : files) {
                String name = file.getName();
                // The row text is everything before the last dot, e.g. Home.7 lists as Home; a
                // click later rebuilds the path from this text.
                list.add(new CommandListItem(-2, name.substring(0, name.lastIndexOf("."))));
            }
    }

    @Override
    public String getPromptText() {
        return "空调情景模式界面";
    }

    @Override
    public void onCmdItemClicked(final CommandItem item) {
        if (item.cmdStrId == -2) {
            // Rebuilds the path from the row text and controller id, the reverse of the listing.
            File senceFile = new File(mActivity.getFilesDir() + File.separator + "sences" + File.separator + item.cmdStr + "." + mController.getId());
            AirCondition loadAir = null;
            if (senceFile.exists()) {
                try {
                    FileInputStream in = new FileInputStream(senceFile);
                    try {
                        ObjectInputStream ois = new ObjectInputStream(in);
                        loadAir = (AirCondition) ois.readObject();
                        ois.close();
                    } finally {
                        in.close();
                    }
                    // A file holding a null object opens the editor on a fresh instance from the
                    // controller instead.
                    if (loadAir != null) {
                        Log.d(loadAir.toString());
                        mActivity.enter(new SenceEditListPage(mActivity, item.cmdStr, mController.getId(), loadAir));
                    } else {
                        Log.d("采用新建");
                        mActivity.enter(new SenceEditListPage(mActivity, item.cmdStr, mController.getId(), mController.getAirInstance()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                RCFusion.syncTTS("情景不存在");
            }
        } else if (item.cmdStrId == -1) {
            final InputDialog dialog = new InputDialog(mActivity, "请输入名称");
            dialog.setValidator(InputDialog.DefaultValidator);
            // The suggested name joins the vendor name, the word for scene and the current row
            // count, e.g. with the add row and two scenes the number is 3.
            dialog.setInput(mController.getVendor().getName()+"情景" + mActivity.getListItems().size());
            dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        String name = dialog.getInput();
                        // A name already saved for this controller is refused, and the dialog
                        // closes without opening the editor.
                        if (isExisted(name)) {
                            RCFusion.syncTTS("该名称已经存在,请重新输入");
                        } else {
                            mActivity.enter(new SenceEditListPage(mActivity, name, mController.getId(), mController.getAirInstance()));
                        }
                    }
                }});
            dialog.show();
        }
    }

}
