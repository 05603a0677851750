/*
 * Builds a test menu for the infrared device and acts on each choice. The learn and IAP entries
 * send one request byte through a RaidCommandTask whose reply returns to onExecute, while the
 * debug and blink entries flip a stored preference and the matching RCFusion flag, then rebuild
 * the list. The air-code entry loads AirCondition classes by number through reflection and presses
 * every key of TestKeys on each, logging the status after each press. onCmdItemClicked matches
 * entries by the string resource id each CommandItem was built with in fillListView.
 */
package com.elvator.remotecontroller.listui;

import android.content.SharedPreferences;
import android.widget.Toast;

import app.audio2.ToneVoiceChannel;
import app.audio2.VoiceProtocol;
import app.remote.dialog.TemperaturePickerDialog;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.air.AirCondition;
import com.elvator.remotecontroller.dao.KeyFunction;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.Log;
import com.elvator.support.PrefUtils;
import com.elvator.support.RCFusion;
import com.elvator.voice.RaidCommandTask;

import java.util.List;

@Deprecated
public class RaidDeviceTestPage extends CommonList implements RaidCommandTask.ExecuteListener {

    /**
     * Keys pressed in this order on one instance per class by doTest, so each logged status builds
     * on the presses before it.
     */
    public static KeyFunction[] TestKeys = new KeyFunction[] {
        KeyFunction.temp_up,
        KeyFunction.temp_down,
        KeyFunction.wind_amount,
        KeyFunction.power,
        KeyFunction.mode,
        KeyFunction.wind_horizontal,
        KeyFunction.wind_vertical,
        KeyFunction.air_sleep,
        KeyFunction.air_time,
        KeyFunction.air_comfort,
        KeyFunction.air_wet,
        KeyFunction.air_flash_air};

    /**
     * The only values the bit 0 and bit 1 frequency pickers offer.
     */
    private final int[] frequency = new int[] {4410, 8820, 11025, 22050};

    public RaidDeviceTestPage(CommonListActivity actv) {
        super(actv);
    }

    @Override
    public void fillListView(List<BaseItem2> list) {

        list.add(new CommandItem(R.string.test_ir_lean, mActivity.getString(R.string.test_ir_lean)));
        list.add(new CommandItem(R.string.test_iap_enter, mActivity.getString(R.string.test_iap_enter)));
        list.add(new CommandItem(R.string.test_iap_exit, mActivity.getString(R.string.test_iap_exit)));
        // The description shows the flag's current state as on or off; after a toggle,
        // refreshListView rebuilds this text from the new flag value.
        list.add(new CommandItem(R.string.test_debug, mActivity.getString(R.string.test_debug), RCFusion.DEBUG_ALLOWED == true ? "开启" : "关闭"));
        list.add(new CommandItem(R.string.test_blink, mActivity.getString(R.string.test_blink), RCFusion.BLINK_MODE == false ? "关闭" : "开启"));
        list.add(new CommandItem(R.string.test_air_code, mActivity.getString(R.string.test_air_code)));
    }

    @Override
    public String getPromptText() {
        return "测试界面";
    }

    /**
     * Sends one request byte and shows a progress dialog while it runs; the reply reaches
     * onExecute because this page registers itself as listener before execute starts the task.
     */
    private void sendTestRequest(byte request) {
        // The learn command waits for a key of another remote; the other commands are sent as
        // they are.
        RaidCommandTask channel = request == (byte) 0x86 ? new ToneVoiceChannel() : new RaidCommandTask(request);
        channel.setListener(this);
        channel.showProgress(mActivity, "正在通信...", "正在和红外设备通信,请稍侯");
        channel.execute(0);
    }

    /**
     * 按编号加载空调类并测试所有测试按键
     */
    public void doTest(int code) {
        // The class name is Air followed by the decimal code, e.g. code 12 gives
        // com.elvator.remotecontroller.air.Air12; a code with no such class throws and is caught
        // below, so a scan only tests classes that exist.
        String cname = "com.elvator.remotecontroller.air.Air" + code;
        try {
            Class<?> cls = Class.forName(cname);
            // newInstance needs a public no-argument constructor; a class without one, or one that
            // is not an AirCondition, throws and is skipped like a missing class.
            AirCondition air = (AirCondition) cls.newInstance();
            if (air != null) {
                Log.d("测试空调   " + cname);
                for (KeyFunction fun : TestKeys) {
                    doTestKey(air, fun);
                }
            }
        } catch (Exception ce) {
        }
    }

    /**
     * Presses one key on the given instance and logs the key name with the status string air
     * reports afterwards.
     */
    public void doTestKey(AirCondition air, KeyFunction fun) {
        air.function(fun);
        Log.d("\t[" + fun.name() + "] = " + air.getAirStatus());
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        if (item.cmdStrId == R.string.test_ir_lean) {
            sendTestRequest((byte) 0x86);
        } else if (item.cmdStrId == R.string.test_iap_enter) {
            sendTestRequest((byte) 0x8C);
        } else if (item.cmdStrId == R.string.test_iap_exit) {
            sendTestRequest((byte) 0x8B);
        } else if (item.cmdStrId == R.string.test_blink) {
            SharedPreferences sp = PrefUtils.getSp();
            // Blink reads as true when never stored, so the first toggle stores false; the
            // preference and RCFusion.BLINK_MODE always receive the same new value.
            boolean blink = sp.getBoolean("blink", true);
            sp.edit().putBoolean("blink", !blink).apply();
            RCFusion.BLINK_MODE = !blink;
            refreshListView();
        } else if (item.cmdStrId == R.string.test_debug) {
            SharedPreferences sp = PrefUtils.getSp();
            // Debug reads as false when never stored, so the first toggle turns it on.
            boolean debug = sp.getBoolean("debug", false);
            sp.edit().putBoolean("debug", !debug).apply();
            RCFusion.DEBUG_ALLOWED = !debug;
            refreshListView();
        } else if (item.cmdStrId == R.string.test_1_frequency) {
            final SharedPreferences preference = PrefUtils.getSp();
            // The picker starts at the current RCFusion value; on confirm the choice is stored
            // under freq1 with commit, which writes synchronously, and copied to RCFusion so it
            // applies at once.
            final TemperaturePickerDialog dialog = new TemperaturePickerDialog(this.mActivity, "选择bit 1 的频率");
            dialog.setValues(frequency);
            dialog.setCurrentValue(RCFusion.DATA_1_FREQUENCY);
            dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        int value = dialog.getCurrentValue();
                        preference.edit().putInt("freq1", value).commit();
                        RCFusion.DATA_1_FREQUENCY = value;
                        refreshListView();
                    }
                }
            });
            dialog.show();
        } else if (item.cmdStrId == R.string.test_0_frequency) {
            final SharedPreferences preference = PrefUtils.getSp();
            // Same flow as the bit 1 picker, stored under freq0.
            final TemperaturePickerDialog dialog = new TemperaturePickerDialog(this.mActivity, "选择bit 0 的频率");
            dialog.setValues(frequency);
            dialog.setCurrentValue(RCFusion.DATA_0_FREQUENCY);
            dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        int value = dialog.getCurrentValue();
                        preference.edit().putInt("freq0", value).commit();
                        RCFusion.DATA_0_FREQUENCY = value;
                        refreshListView();
                    }
                }
            });
            dialog.show();
        } else if (item.cmdStrId == R.string.test_wave_trangle) {
            SharedPreferences sp = PrefUtils.getSp();
            boolean trangle = sp.getBoolean("trangle", false);
            sp.edit().putBoolean("trangle", !trangle).apply();
            RCFusion.ENABLE_TRANGLE = !trangle;
            // These two frequencies are set only in RCFusion and not stored, so freq0 and freq1 in
            // the preferences keep their earlier values.
            RCFusion.DATA_0_FREQUENCY = 22050;
            RCFusion.DATA_1_FREQUENCY = 11025;
            refreshListView();
            for (int i = 0 ; i < 4000 ; i++)
                doTest(i);
        } else if (item.cmdStrId == R.string.test_air_code) {
            // Scans codes 0 to 3999 on the calling thread and tests every code that maps to an
            // AirCondition class.
            for (int i = 0 ; i < 4000 ; i++)
                doTest(i);
        }
    }

    @Override
    public void onExecute(RaidCommandTask task) {
        byte[] data = task.getResponse();
        if (data == null) {
            // 返回null，说明出错了，打印出返回的状态
            Toast.makeText(mActivity, task.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // The command byte kept by the task selects how the reply is read; 0x8c here is the same
        // byte as the 0x8C sent for the enter entry.
        byte command = task.getCommand();
        if (command == (byte) 0x86) {
            // For the learn request the reply goes through VoiceProtocol.buildSampleRatePacket,
            // and a null result is reported as a failed learn.
            data = VoiceProtocol.buildSampleRatePacket(data);
            Toast.makeText(mActivity, "学习模式 " + (data == null ? "失败" : "成功"), Toast.LENGTH_SHORT).show();
        } else if (command == (byte) 0x8c || command == (byte) 0x8b) {
            // Success is the fourth reply byte equal to 1; a reply shorter than four bytes throws
            // ArrayIndexOutOfBoundsException here.
            boolean ok = data[3] == 1;
            Toast.makeText(mActivity, "IAP模式 " + (ok ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
        }
    }

}
