/*
 * Builds the auto-report settings screen as a four-row list: whether periodic stock announcements
 * are on, the interval between them, what is spoken, and which speech engine is used. Each row is
 * read from DMStockApplication every time the list is filled. Clicking a row either flips a stored
 * value and refreshes this list, or enters a child screen. The interval screen is an anonymous
 * list fragment whose choices write seconds back through setAutoReportTime. A custom interval is
 * collected with two chained input dialogs, minutes then seconds, which are joined through the
 * shared minutes field.
 */
package com.elvator.stock.fragment.ar;

import android.content.Intent;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.stock.DMStockApplication;
import com.elvator.stock.DMStockAutoReport;
import com.elvator.stock.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class AutoReportSettingsFragment extends CommonListFragment {
    private static final int CMD_ONOFF = 0;
    private static final int CMD_TIME = 1;
    private static final int CMD_CONTENT = 2;
    private static final int CMD_TTS=3;
    /**
     * Holds the minutes entered in the first custom-interval dialog until the seconds dialog
     * finishes; only the next minutes entry overwrites it, and nothing resets it.
     */
    private int minutes=0;

    /**
     * This engine preference is passed to InVoiceEngineSettingsFragment when the engine row is
     * clicked, so the engine row reads its name from the same object.
     */
    private InVoicePreference inVoicePreference;

    public AutoReportSettingsFragment(CommonListActivity activity) {
        super(activity);
        inVoicePreference = new InVoicePreference(mActivity, false);
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        list.clear();

        // Only AUTO_REPORT_ON is shown as on; every other value is shown as off.
        String onoffStr = DMStockApplication.getInstance().getAutoReport() == DMStockAutoReport.AUTO_REPORT_ON ? "开启" : "关闭";
        list.add(new CommandItem(CMD_ONOFF, "播报开关", onoffStr));
        // The stored interval is in seconds, and formatTime turns it into a label.
        list.add(new CommandItem(CMD_TIME, "播报时间间隔", formatTime(DMStockApplication.getInstance().getAutoReportTime())));
        // Content mode 0 means price plus change is spoken; any other value is shown as price
        // only.
        String contentStr = DMStockApplication.getInstance().getAutoReportContent()==0 ? "播报当前股价和涨跌幅" : "仅播报当前股价";
        list.add(new CommandItem(CMD_CONTENT, "播报内容", contentStr));
        list.add(new CommandItem(CMD_TTS, "语音引擎", inVoicePreference.getInVoiceEngine().getName()));
    }

    /**
     * The order of this array sets the order of rows on the interval screen, and each resource id
     * doubles as that row's command id, which onCmdItemClicked below compares against.
     */
    private int[] timeItems = {R.string.five_seconds, R.string.ten_seconds, R.string.thrity_seconds, R.string.one_minute, R.string.five_minutes, R.string.custom_time};

    private void enterTimeSettings () {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<BaseItem2> list) {
                list.clear();
                for (int timeStrId : timeItems) {
                    // The string resource id is used as cmdStrId, so clicks are matched without
                    // separate constants.
                    list.add(new CommandItem(timeStrId, mActivity.getString(timeStrId)));
                }
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                int cmdStrId = item.cmdStrId;
                // Preset rows map to 5, 10, 30, 60 and 300 seconds, and each announces success and
                // leaves the interval screen; an unmatched id returns without any change.
                if (cmdStrId == R.string.five_seconds) {
                    DMStockApplication.getInstance().setAutoReportTime(5);
                } else if (cmdStrId == R.string.ten_seconds) {
                    DMStockApplication.getInstance().setAutoReportTime(10);
                } else if (cmdStrId == R.string.thrity_seconds) {
                    DMStockApplication.getInstance().setAutoReportTime(30);
                } else if (cmdStrId == R.string.one_minute) {
                    DMStockApplication.getInstance().setAutoReportTime(60);
                } else if (cmdStrId == R.string.five_minutes) {
                    DMStockApplication.getInstance().setAutoReportTime(300);
                } else if (cmdStrId == R.string.custom_time) {
                    // Opens the minutes prompt only; saving and leaving happen after the seconds
                    // prompt in onInput, so this path skips the shared success step.
                    customTime(true);
                    return; // 自定义时间在输入后处理
                } else {
                    return;
                }
                // 成功并返回
                SpeakManager.getInstance().speakPriorityDefault("设置成功！");
                mActivity.back();
            }

            @Override
            public void onDataItemClicked(BaseItem2 baseItem) {
            }

            @Override
            public String getPromptText() {
                return "播报时间间隔设置";
            }

            // Opens a minutes dialog when isMinutes is true, else a seconds dialog; both accept
            // integers 0 to 59, so the longest custom interval is 59*60+59 = 3599 seconds.
            private void customTime(boolean isMinutes) {
                final String title = isMinutes? "分钟" : "秒";
                InputDialog.openInput(mActivity, "请输入" + title, null, null, 3,
                        new Validator() {
                            @Override
                            public String getLimitString() {
                                return "范围0到59";
                            }

                            @Override
                            public int getMaxLength() {
                                return 0;
                            }

                            @Override
                            public boolean isMultiLine() {
                                return false;
                            }

                            @Override
                            public String isValid(String s) {
                                try {
                                    int i = Integer.valueOf(s);
                                    return i < 0 || i > 59 ? title + "超过范围，范围0到59" : null;
                                } catch (Exception e) {
                                    return "输入错误";
                                }
                            }
                        }, new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String s) {
                                try {
                                    int i = Integer.valueOf(s);
                                    // The minutes are stored and the seconds dialog is opened
                                    // recursively; the total is computed only on the seconds step.
                                    if (isMinutes) {
                                        minutes = i;
                                        customTime(false);
                                    } else {
                                        // Example: 2 minutes and 5 seconds give 2*60+5 = 125
                                        // seconds, while 0 and 0 give 0, which is refused and
                                        // leaves the stored interval unchanged.
                                        if (minutes * 60 + i < 1) {
                                            SpeakManager.getInstance().speakPriorityDefault("设置失败，时间不能小于1秒!");
                                        } else {
                                            DMStockApplication.getInstance().setAutoReportTime(minutes * 60 + i);
                                            SpeakManager.getInstance().speakPriorityDefault("设置成功！");
                                            mActivity.back();
                                        }
                                    }
                                } catch (Exception e) {
                                    SpeakManager.getInstance().speakPriorityDefault("输入错误");
                                }
                            }
                        });
            }
        });
    }

    /**
     * Presets get fixed labels. Other values are split into minutes and seconds with zero parts
     * dropped, so 125 becomes "2分钟5秒" and 120 becomes "2分钟".
     */
    private String formatTime(int time) {
        switch (time) {
            case 5: return "5秒";
            case 10: return "10秒";
            case 30: return "30秒";
            case 60: return "1分钟";
            case 300: return "5分钟";
            default:
                int minutes = time / 60;
                int seconds = time % 60;
                StringBuilder timeStr = new StringBuilder();
                if (minutes > 0) {
                    timeStr.append(minutes).append("分钟");
                }
                if (seconds > 0) {
                    timeStr.append(seconds).append("秒");
                }
                return timeStr.toString();
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        int cmdStrId = item.cmdStrId;
        // Row ids equal the CMD_ constants assigned in fillListView.
        switch (cmdStrId) {
            case CMD_ONOFF: {
                // Turning reporting on is refused outside market hours. The flag stays off and the
                // list is not refreshed.
                if (DMStockApplication.getInstance().getAutoReport() == DMStockAutoReport.AUTO_REPORT_OFF) {
                    // 在开启播报前检查是否在开盘时间
                    if (!DMStockAutoReport.isMarketOpen()) {
                        Fusion.syncTTS("不在开盘时间！");
                        return;
                    }
                    DMStockApplication.getInstance().setAutoReport(DMStockAutoReport.AUTO_REPORT_ON);
                    SpeakManager.getInstance().speakDefault("已开启");
                    // The flag is set to on before the service starts.
                    Intent serviceIntent = new Intent(mActivity, DMStockAutoReport.class);
                    mActivity.startService(serviceIntent);
                } else {
                    // Clearing the flag and then stopping the service mirrors the order used on
                    // the on path.
                    DMStockApplication.getInstance().setAutoReport(DMStockAutoReport.AUTO_REPORT_OFF);
                    SpeakManager.getInstance().speakDefault("已关闭");
                    Intent serviceIntent = new Intent(mActivity, DMStockAutoReport.class);
                    mActivity.stopService(serviceIntent);
                }
                // Re-fills the list so the switch row shows the new state.
                refreshFragment();
                break;
            }
            case CMD_TIME: {
                SpeakManager.getInstance().speakPriorityDefault("进入");
                enterTimeSettings();
                break;
            }
            case CMD_TTS: {
                mActivity.enter(new InVoiceEngineSettingsFragment(mActivity, inVoicePreference));
                break;
            }
            case CMD_CONTENT: {
                int content = DMStockApplication.getInstance().getAutoReportContent();
                // Toggles between 0 and 1. The spoken text is chosen from the old value, so an old
                // value of 1 announces the price-and-change mode that is now set.
                DMStockApplication.getInstance().setAutoReportContent(1 - content);
                SpeakManager.getInstance().speakDefault(content==1 ? "切换为播报当前股价和涨跌幅" : "切换为仅播报当前股价");
                refreshFragment();
                break;
            }
        }
    }

    @Override
    public void refreshListView() {
        refreshFragment();
    }

    @Override
    public String getPromptText() {
        return "播报设置";
    }
}
