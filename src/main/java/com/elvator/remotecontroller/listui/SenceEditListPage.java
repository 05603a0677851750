/*
 * Edits one air-conditioner scene: each list tap changes the AirCondition passed in, in memory,
 * and only the save entry writes it, serialized, to a file named by the scene name and controller
 * id under the sences directory. The list shows one entry per handled supported key with its
 * current state, then save, and, once the file exists, delete, rename and favourite. The favourite
 * mark is the file's executable permission bit, which save reads before replacing the file and
 * sets again after. Each tap updates the item text, refreshes the model and speaks that text.
 */
package com.elvator.remotecontroller.listui;

import app.remote.dialog.TemperaturePickerDialog;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.air.AirCondition;
import com.elvator.remotecontroller.dao.KeyFunction;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.InputDialog;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

public class SenceEditListPage extends CommonList {
    
    /**
     * Changed in place by every tap; this same object is what save serializes.
     */
    private final AirCondition air;
    private final String name;
    private final long id;
    private final File targetFile;

    public SenceEditListPage(CommonListActivity actv, String name,
            long controllerId, AirCondition air) {
        super(actv);
        this.air = air;
        this.name = name;
        this.id = controllerId;
        
        // For name Home and controller id 7 the path is filesDir/sences/Home.7; SenceListPage
        // finds and opens scenes by this same name.id pattern.
        targetFile = new File(mActivity.getFilesDir() + File.separator + "sences" + File.separator + name + "." + id); 
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        // Only supported keys get an entry, and of those only the seven matched below; each uses
        // the key's ordinal as its id, which onCmdItemClicked compares against.
        for (KeyFunction key : air.getSupportKeys()) {
            if (key.equals(KeyFunction.air_super)) {
                list.add(new CommandItem(key.ordinal(), key.getName(), (air.isStrong() ? "开启" : "关闭")));
            } else if (key.equals(KeyFunction.air_flash_air)) {
                list.add(new CommandItem(key.ordinal(), key.getName(), (air.isFlash() ? "开启" : "关闭")));
            } else if (key.equals(KeyFunction.wind_horizontal)) {
                list.add(new CommandItem(key.ordinal(), key.getName(), (air.isWindHorizontal() ? "开启": "关闭")));
            } else if (key.equals(KeyFunction.wind_vertical)) {
                // With direct wind the vertical entry shows the named direction instead of on or
                // off, matching the click branch that steps to the next direction.
                if (!air.isDirectWind()) {
                    list.add(new CommandItem(key.ordinal(), key.getName(), (air.isWindVertical() ? "开启" : "关闭")));
                } else {
                    list.add(new CommandItem(key.ordinal(), key.getName(), air.getWindDirect().getName()));
                }
            } else if (key.equals(KeyFunction.mode)) {
                list.add(new CommandItem(key.ordinal(), key.getName(), air.getMode().getName()));
            } else if (key.equals(KeyFunction.wind_amount)) {
                list.add(new CommandItem(key.ordinal(), key.getName(), air.getWindSpeed().getName()));
            } else if (key.equals(KeyFunction.temp_up)) {
                list.add(new CommandItem(key.ordinal(), "温度", air.getTemperature() + "度"));
            }
        }
        // Negative ids mark the page's own actions, so they cannot collide with key ordinals,
        // which are zero or more.
        list.add(new CommandListItem(-1, mActivity.getString(R.string.list_controller_sence_save)));
        // Delete, rename and favourite act on the saved file, so they are offered only after the
        // scene has been saved once.
        if (targetFile.exists()) {
            list.add(new CommandListItem(-3, mActivity.getString(R.string.list_controller_sence_delete)));
            list.add(new CommandListItem(-2, mActivity.getString(R.string.list_controller_sence_rename)));
            list.add(new CommandListItem(-6, mActivity.getString(R.string.list_controller_sence_fav), getFavouriteDescription()));
        }
    }
    
    /**
     * Reads the favourite mark from the file's executable bit; a missing file reads as not
     * favourite.
     */
    private String getFavouriteDescription() {
        if (targetFile.canExecute()) {
            return mActivity.getString(R.string.list_controller_favorite_on);
        } else {
            return mActivity.getString(R.string.list_controller_favorite_off);
        }
        
    }

    @Override
    public String getPromptText() {
        return "空调情景模式编辑界面";
    }

    @Override
    public void onCmdItemClicked(final CommandItem item) {
        if (item.cmdStrId == -1) {
            // Read the favourite bit before replacing the file, because the new file would not
            // keep it. The bit is restored after writing.
            boolean pinned = targetFile.canExecute();
            File tmpFile = new File(mActivity.getCacheDir(), "sence.tmp");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(tmpFile);
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(air);
                // The scene is written to a temporary file first, so a failed write keeps the old
                // file. The page stays open and the failure is spoken.
                oos.close();
                // A false return from renameTo becomes an IOException so it takes the same cleanup
                // and spoken failure as a write error.
                if (!tmpFile.renameTo(targetFile)) {
                    throw new IOException("rename failed");
                }
                targetFile.setExecutable(pinned);
                SpeakManager.getInstance().speakPriorityDefault("保存成功");
                mActivity.back();
            } catch (IOException e) {
                e.printStackTrace();
                tmpFile.delete();
                SpeakManager.getInstance().speakPriorityDefault("保存失败");
            } finally {
                // Closing again after oos.close also covers the case where the ObjectOutputStream
                // constructor throws before oos exists.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else if (item.cmdStrId == KeyFunction.temp_up.ordinal()) {
            // The picker is limited to this model's minimum and maximum; the branch returns early,
            // so refresh and speech happen only from the dialog callback once a value is chosen.
            final TemperaturePickerDialog dialog = new TemperaturePickerDialog(mActivity, "请选择温度:");
            dialog.setRange(air.getMinTemperature(), air.getMaxTemperature());
            dialog.setCurrentValue(air.getTemperature());
            dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean ok) {
                    if(ok) {
                        int current = dialog.getCurrentValue();
                        air.setTemperature(current);
                        // The label is read back from air rather than from the picker, so it shows
                        // whatever setTemperature kept.
                        item.cmdDes = air.getTemperature() + "度";
                        refreshModel();
                        RCFusion.syncTTS(item.cmdDes);                        
                    }
                }});
            dialog.show();
            return;
        } else if (item.cmdStrId == -2) {
            final InputDialog dialog = new InputDialog(mActivity, "请输入新名称");
            dialog.setValidator(InputDialog.DefaultValidator);
            dialog.setInput(name);
            dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        String newname = dialog.getInput();
                        // The new path keeps the controller id suffix and swaps only the name
                        // part.
                        File dest = new File(mActivity.getFilesDir() + File.separator + "sences" + File.separator + newname + "." + id);
                        dest.setExecutable(targetFile.canExecute());
                        Log.d(targetFile.getAbsolutePath() + "--->" + dest.getAbsolutePath());
                        if (targetFile.renameTo(dest)) {
                            RCFusion.syncTTS("修改名称成功");
                        } else {
                            RCFusion.syncTTS("修改名称失败");
                        }
                        // The page closes either way; its name and targetFile fields are final, so
                        // it could not follow the renamed path.
                        mActivity.back();
                    }
                }});
            dialog.show();
        } else if (item.cmdStrId == -3) {
            // A successful delete is confirmed with a toast; the page closes in both cases.
            if (targetFile.delete()) {
                RCFusion.toast(mActivity, "删除情景成功");
            }
            mActivity.back();
        } else if (item.cmdStrId == -6) {
            // Flips the executable bit and re-reads it for the label, so a flip that did not take
            // shows the unchanged state.
            targetFile.setExecutable(!targetFile.canExecute());
            item.cmdDes = getFavouriteDescription();
        } else if (item.cmdStrId == KeyFunction.air_super.ordinal()) {
            air.setStrong(!air.isStrong());
            item.cmdDes = (air.isStrong() ? "开启" : "关闭");
        } else if (item.cmdStrId == KeyFunction.air_flash_air.ordinal()) {
            air.setFlash(!air.isFlash());
            item.cmdDes = (air.isFlash() ? "开启" : "关闭");
        } else if (item.cmdStrId == KeyFunction.wind_horizontal.ordinal()) {
            air.setWindHorizontal(!air.isWindHorizontal());
            item.cmdDes = (air.isWindHorizontal() ? "开启": "关闭");
        } else if (item.cmdStrId == KeyFunction.wind_vertical.ordinal()) {
            if (!air.isDirectWind()) {
                air.setWindVertical(!air.isWindVertical());
                item.cmdDes = (air.isWindVertical() ? "开启" : "关闭");
            } else {
                // The label comes from the direction after stepping, not from the click.
                air.nextWindDirection();
                item.cmdDes = air.getWindDirect().getName();
            }
        } else if (item.cmdStrId == KeyFunction.mode.ordinal()) {
            air.nextMode();
            item.cmdDes = air.getMode().getName();
        } else if (item.cmdStrId == KeyFunction.wind_amount.ordinal()) {
            air.nextWindSpeed();
            item.cmdDes = air.getWindSpeed().getName();
        } else if (item.cmdStrId == KeyFunction.power.ordinal()) {
            air.setPower(!air.isPower());
            item.cmdDes = (air.isPower() ? "开启" : "关闭");
        }
        // Every branch that does not return ends here: the list is redrawn with the changed item
        // and its new description is spoken.
        refreshModel();
        RCFusion.syncTTS(item.cmdDes);
    }

}
