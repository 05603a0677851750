/*
 * Runs the top menu of a spoken, list-driven book reader and keeps the user's place as they move
 * down through nested list levels. Each level is described by a LevelInfo with either fixed label
 * ids or an ItemListPreparer that fills mItemList, plus a click listener; notifyNewLevelEnter
 * pushes a level and notifyBackToPreviousLevel pops one or more. Listeners save the chosen book
 * set, book, bookmark or music entry in fields, then open a DialogActivity or FileExplorer with a
 * request code, and onActivityResult finishes the action using those fields. Settings go through
 * AppSettings, and shelf data lives in SQLite tables reached through BookPreferences. onCreate
 * builds the main menu, asks for permissions and then checks whether data from another installed
 * package needs to be migrated.
 */
package com.elvator.book;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import backup.BookBackup;

import com.alibaba.fastjson.JSON;
import com.elvator.book.common.BookCommonListActivity;
import com.elvator.book.novelmake.NovelmakeService;
import com.elvator.book.records.RecordsListActivity;
import com.elvator.book.syncv1.Syncv1Activity;
import com.elvator.music.downloadmanager.DownloadMainActivity;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SelectableAdapter;
import com.elvator.common.SpeakManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import permission.PermissionCallback;
import permission.PermissionDenial;
import permission.PermissionRequest;

@SuppressLint("HandlerLeak")
public class BookList extends BookCommonListActivity {
    /**
     * Created only in checkConfigTransfer when the other package is not installed, and stays null
     * otherwise. onActivityResult calls proceed on it when request 1000 comes back with RESULT_OK.
     */
    private SelectableAdapter transferDialog;

    /**
     * Describes one choice-list setting. titleResId must equal the menu item id it belongs to.
     * labelIds are the choices shown in the sub-level, and the matching index j picks
     * boolValues[j] (kind 0, saved as a boolean) or valueIds[j] (any other kind, saved as an int)
     * under prefKey. The value arrays must therefore line up index by index with labelIds.
     */
    class SettingOption {
        int kind;
        int titleResId;
        int labelIds[];
        /**
         * Its meaning depends on kind. For int options addSettingItems passes it straight to
         * getInt as the default value, so fontSizeOption's 24 is a value, not an index. For
         * boolean options it indexes boolValues to get the default.
         */
        int defaultIndex;
        String prefKey;
        int valueIds[];
        boolean boolValues[];
        int promptResId;
        String suffixText;
        /**
         * Replaced with a new listener on every showOptions call, so the current one always refers
         * to this option's arrays.
         */
        OnItemClickListener clickListener;

        SettingOption(int _titleResId, int _kind, int _defaultIndex, String _prefKey, int[] labelIds, int[] _valueIds,
                boolean _bools[], int promptResId, String suffixText) {
            titleResId = _titleResId;
            kind = _kind;
            this.labelIds = labelIds;
            defaultIndex = _defaultIndex;
            prefKey = _prefKey;
            valueIds = _valueIds;
            boolValues = _bools;
            this.promptResId = promptResId;
            this.suffixText = suffixText;
        }

        /**
         * Pushes a sub-level that lists labelIds. A click saves the matching value, speaks, and
         * returns to the settings level.
         */
        void showOptions() {
            clickListener = new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int p, long id) {
                    int j, selectedCmdId;

                    // The clicked item's cmdStrId is compared against labelIds below. For the
                    // voice-role title it is first treated as an index and turned into a label id.
                    selectedCmdId = ((CommandItem) mItemList.get(p)).cmdStrId;
                    // 如果是语言角色，则检测是否高级语音，如果不是，则检测是否选中高级语音
                    if (titleResId == R.string.voicerole) {
                        selectedCmdId = labelIds[selectedCmdId];
                    }
                    // Finds the position of the clicked label. If nothing matches, no setting is
                    // written, but the code still speaks and goes back a level.
                    for (j = 0; j < labelIds.length; ++j) {
                        if (labelIds[j] == selectedCmdId) {
                            if (kind == 0) {
                                AppSettings.getInstance().putBoolean(prefKey, boolValues[j]);
                            } else {
                                // 针对于发音人设置，再判断是否具有高级语音
                                if (titleResId == R.string.voicerole) {
                                    // When the version check passes, any value is saved. Otherwise
                                    // a value with bit 0x0080 set is refused: speakNow runs and
                                    // the method returns before the level is popped, so the user
                                    // stays on the choice list.
                                    if (isPhoneAppNew()) {
                                        AppSettings.getInstance().putInt(prefKey, valueIds[j]);
                                    } else {
                                        int nOptionID = valueIds[j];
                                        if (isFlagSet(nOptionID)) {
                                            SpeakManager.getInstance().speakNow("");
                                            return;
                                        }
                                        AppSettings.getInstance().putInt(prefKey, valueIds[j]);
                                    }
                                } else {
                                    AppSettings.getInstance().putInt(prefKey, valueIds[j]);
                                }
                            }
                            // Stops at the first match, so if labelIds held a duplicate only the
                            // earlier index would be used.
                            break;
                        }
                    }
                    SpeakManager.getInstance().speak("");
                    notifyBackToPreviousLevel(BookList.this);
                }
            };

            ListTouchFormActivity.LevelInfo li = new ListTouchFormActivity.LevelInfo(labelIds, clickListener, null,
                    null);
            // The second string is the first one with suffixText added. For options whose suffix
            // is empty the two strings are identical.
            li.setStrings(getString(promptResId), getString(promptResId) + suffixText);
            notifyNewLevelEnter(BookList.this, li);
        }
    }

    /**
     * Set to true when the main menu opens the reading settings. onBackPressed clears it when
     * leaving level 2.
     */
    private boolean inBookSettings = false;

    /**
     * A book file shown as a list entry. The spoken name drops the last four characters, so
     * "story.txt" is read as "story". The name must therefore be at least four characters long or
     * substring throws.
     */
    static class BookListItem extends BaseItem2 implements Serializable {
        private static final long serialVersionUID = 1L;
        String bookName;
        String pathName;
        long progress;
        int currentPageNumber, countTotalPage;

        BookListItem(String name, String pathName, long progress, int currentPageNumber) {
            // -1 means the total page count is not known yet. setCountTotalPage replaces it.
            this.countTotalPage = -1;
            this.bookName = name;
            this.pathName = pathName;
            this.progress = progress;
            this.currentPageNumber = currentPageNumber;
        }

        @Override
        protected String getSpeakString() {
            return bookName.substring(0, bookName.length() - 4);
        }

        @Override
        protected String getDescription() {
            return "";
        }

        @Override
        protected int getIconResourceId() {
            return R.drawable.icon_book;
        }

        @Override
        protected String getItem() {
            return bookName;
        }

        public void setCountTotalPage(int countTotalPage) {
            this.countTotalPage = countTotalPage;
        }
    }

    /**
     * A background-music file shown as a list entry. Like BookListItem, its spoken name cuts four
     * trailing characters, so the name needs an extension of that length.
     */
    static class BgMusicItem extends BaseItem2 implements Serializable {
        private static final long serialVersionUID = 1L;
        String BgMusicName;
        String pathName;
        boolean isBGMusic;
        boolean isLocal;

        BgMusicItem(String BgMusicName, String pathName, boolean isLocal) {
            this.BgMusicName = BgMusicName;
            this.pathName = pathName;
            this.isLocal = isLocal;
        }

        public boolean isLocal() {
            return this.isLocal;
        }

        @Override
        protected String getSpeakString() {
            return BgMusicName.substring(0, BgMusicName.length() - 4);
        }

        @Override
        protected String getDescription() {
            return "";
        }

        @Override
        protected int getIconResourceId() {
            return R.drawable.music_cover;
        }

        @Override
        protected String getItem() {
            return BgMusicName;
        }
    }

    /**
     * Stores an index from 0 to 9 under BookReadAutoSleepValue. For example, choosing the
     * 15-minute label stores 3, and the default 0 maps back to the no-sleep label.
     */
    SettingOption autoSleepOption = new SettingOption(R.string.auto_sleep_time, 1 /* radio */, 0,
            "BookReadAutoSleepValue", new int[] { R.string.no_auto_sleep, R.string.auto_sleep_5min,
                    R.string.auto_sleep_10min, R.string.auto_sleep_15min, R.string.auto_sleep_20min,
                    R.string.auto_sleep_30min, R.string.auto_sleep_45min, R.string.auto_sleep_60min,
                    R.string.auto_sleep_90min, R.string.auto_sleep_120min, }, new int[] { 0, 1, 2, 3, 4, 5, 6, 7,
                    8, 9, }, null, R.string.auto_sleep_time_w,
            ", 该界面是个列表界面，用于设置是否在一定的时间之后停止读书并进入睡眠状态。");
    /**
     * A boolean option. The open label saves true and the close label saves false. The on-label
     * must come first, because addSettingItems picks the spoken label with value XOR 1.
     */
    SettingOption autoReadNextOption = new SettingOption(R.string.auto_read_next, 0 /* checkbox */, 0,
            "AutoReadNextValue",
            new int[] { R.string.open, R.string.close, },
            null,
            new boolean[] { true, false }, R.string.auto_read_next_w, ", 开启或关闭自动阅读下一本功能");
    /**
     * Saves the size number itself (24, 48 or 96) under bookfontsize. The default 24 works as a
     * stored value, not as a position.
     */
    SettingOption fontSizeOption = new SettingOption(R.string.setfontsize, 1 /* radio */, 24, "bookfontsize",
            new int[] { R.string.fontsize_24, R.string.fontsize_48, R.string.fontsize_96 },
            new int[] { 24, 48, 96 }, null, R.string.setfontsize_w, "");
    /**
     * Seven background labels map in order to the values 0 through 6.
     */
    SettingOption backgroundModeOption = new SettingOption(R.string.setbackgroundmode, 1 /* radio */, 0,
            "backgroundmode",
            new int[] { R.string.yangpizhi, R.string.shuimojiaonan, R.string.huyanmoshi, R.string.huadengchushang, R.string.fenhongjiyi, R.string.baisemosha, R.string.kafeishiguang }, new int[] { 0, 1, 2, 3, 4, 5, 6},
            null, R.string.setbackgroundmode_w, ", 该界面包含所有阅读背景，选中并点击，选择阅读背景方式。");

    /**
     * Matches a label of the form "text(first|second)". addSettingItems takes group 2 as the
     * detailed intro when the boolean setting is true and group 3 when it is false. For example,
     * "Mode(A|B)" with true gives "A".
     */
    Pattern introPattern = Pattern.compile("(.*)\\((.*)\\|(.*)\\)");

    /**
     * Sets the order of the settings rows after the voice row. bg_music_setting has no
     * SettingOption, so it gets a plain command item.
     */
    int settingIds[] = { R.string.bg_music_setting, R.string.auto_sleep_time, R.string.auto_read_next,
            R.string.setfontsize, R.string.setbackgroundmode };

    int defaultIds[] = {};

    /**
     * For each id, looks for the option whose titleResId matches and adds one row whose
     * description shows the current value. The outcome depends on the option. Int options look up
     * the label for the stored value. Boolean options show a label and may attach a detailed
     * intro. Options without value arrays show the raw number. Ids with no option get a bare row.
     */
    void addSettingItems(int[] ids, SettingOption[] options) {
        for (int i = 0; i < ids.length; ++i) {
            int j;

            for (j = 0; j < options.length; ++j) {
                if (ids[i] != options[j].titleResId) {
                    continue;
                }

                if (options[j].boolValues != null || options[j].valueIds != null) {
                    String itemSpeakSn;

                    boolean value;

                    // Int options do a reverse lookup from stored value to label. For example, an
                    // auto-sleep value of 3 finds valueIds[3] and speaks the auto_sleep_15min
                    // label.
                    if (options[j].kind != 0) {
                        int labelId;

                        labelId = AppSettings.getInstance().getInt(options[j].prefKey, options[j].defaultIndex);
                        int desc = -1;
                        for (int k = 0; k < options[j].valueIds.length; ++k) {
                            if (options[j].valueIds[k] == labelId) {
                                desc = options[j].labelIds[k];
                                break;
                            }
                        }

                        // If the stored value is not in valueIds, for example after a list change,
                        // the row gets a null description instead of a wrong label.
                        itemSpeakSn = desc != -1 ? getString(desc) : null;

                        mItemList.add(new CommandItem(ids[i], getString(ids[i]), itemSpeakSn));
                        // This break leaves the option loop with j below options.length, so the
                        // bare-row fallback at the end is skipped.
                        break;
                    }

                    // The default for a boolean option is boolValues at defaultIndex, so
                    // autoReadNextOption's index 0 gives true.
                    value = AppSettings.getInstance().getBoolean(options[j].prefKey,
                            options[j].boolValues[options[j].defaultIndex]);

                    int valueID = value ? 1 : 0;
                    {
                        String itemName = getString(ids[i]);
                        // XOR flips the index. true gives 1^1 = 0, so labelIds[0] (open) is
                        // spoken. false gives 0^1 = 1, so labelIds[1] (close) is spoken.
                        itemSpeakSn = getString(options[j].labelIds[valueID ^ 1]);

                        CommandItem mItem = new CommandItem(ids[i], itemName, itemSpeakSn);
                        Matcher m = introPattern.matcher(itemName);
                        if (m.find()) {
                            m.group(1);
                            mItem.detailedIntro = m.group(value ? 2 : 3);
                        }
                        mItemList.add(mItem);
                    }
                    break;
                } else {
                    // 没有选项列表时直接显示数值
                    if (options[j].kind == 1) {
                        int value = AppSettings.getInstance().getInt(options[j].prefKey, options[j].defaultIndex);
                        mItemList.add(new CommandItem(ids[i], getString(ids[i]), String.valueOf(value)));
                    }
                    break;
                }
            }

            // j reaches options.length only when no option had a matching titleResId.
            if (j == options.length) {
                mItemList.add(new CommandItem(ids[i], getString(ids[i])));
            }
        }
    }

    /**
     * Rebuilds the whole settings list from current values each time it runs. It is given as both
     * loaders of the settings level, and toggleSettingAndRefresh reruns it after a change. The
     * voice row comes first and shows the engine name, and the remember-last-reading row comes
     * last.
     */
    ListTouchFormActivity.ItemListPreparer settingsItemsLoader = new ListTouchFormActivity.ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();

            mItemList.add(new CommandItem(R.string.voice_setting, getString(R.string.voice_setting),
                    ReadingSession.prefs.getInVoiceEngine().getName()));

            addSettingItems(settingIds, new SettingOption[] { autoSleepOption, autoReadNextOption, fontSizeOption,
                    backgroundModeOption, });

            // 自动记录上次阅读
            boolean isRememberLastReading = AppSettings.getInstance().getBoolean("remember_last_reading", true);
            // An anonymous subclass puts a fixed spoken prefix before the description, telling the
            // user the feature only applies to local books.
            CommandItem rememberLastReadingItem = new CommandItem(R.string.remember_last_reading,
                    getString(R.string.remember_last_reading), isRememberLastReading ? "" : "") {
                @Override
                protected String getSpeakString() {
                    return "记忆上次阅读，仅支持本地书籍，" + this.getDescription();
                }
            };
            // The intro describes what toggling will do. When the feature is on, the text explains
            // what turning it off means, and the reverse when it is off.
            rememberLastReadingItem.detailedIntro = isRememberLastReading ? "关闭后，打开星光读书进入读书主界面。"
                    : "开启后，每次打开星光读书都自动打开上次阅读过的图书。";
            mItemList.add(rememberLastReadingItem);
        }
    };

    // 阅读设置的回调事件
    OnItemClickListener settingsClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            CommandItem mItem = (CommandItem) mItemList.get(p);

            // Dispatches on the clicked row's cmdStrId. Ids that are not listed here are ignored.
            if (mItem.cmdStrId == R.string.bg_music_setting) {
                // The background-music level uses bgMusicLoader in both loader slots, so the same
                // method builds its list.
                ListTouchFormActivity.LevelInfo li = new ListTouchFormActivity.LevelInfo(null,
                        bgMusicClickListener, bgMusicLoader, bgMusicLoader);
                li.setStrings(getString(R.string.play_bg_music_w), getString(R.string.play_bg_music_w));
                notifyNewLevelEnter(BookList.this, li);
            } else if (mItem.cmdStrId == R.string.auto_sleep_time) {
                autoSleepOption.showOptions();
            } else if (mItem.cmdStrId == R.string.auto_read_next) {
                // These toggles use true as the default, matching the default settingsItemsLoader
                // reads, so the first toggle on a fresh install turns the feature off.
                toggleSettingAndRefresh("AutoReadNextValue", true, settingsItemsLoader);
            }
            else if (mItem.cmdStrId == R.string.voice_setting) {
                // Evaluation builds speak a notice and do not open the voice settings.
                if (TouchFormActivity.mStaticIsEvaluation) {
                    Fusion.syncTTS("此功能仅对正式版用户开放，请购买正式版后再试！");
                    return;
                } else {
                    // Extends the engine settings with two rows appended after the base rows. Ids
                    // 100 and 101 are handled here before anything else falls through to the base
                    // click handling.
                    BookList.this.enter(new InVoiceEngineSettingsFragment(BookList.this, ReadingSession.prefs) {
                        @Override
                        public void fillListView(List<BaseItem2> buf) {
                            super.fillListView(buf);
                            buf.add(new CommandItem(100, ""));
                            buf.add(new CommandItem(101, "自然语音呼吸感增强", ReadingSession.readEnhancement ? "" : ""));
                        }

                        @Override
                        public void onCmdItemClicked(CommandItem mItem) {
                            if (mItem.cmdStrId == 100) {
                                showMultiRoleSettings();
                            } else if (mItem.cmdStrId == 101) {
                                // Flips the read-enhancement flag through its setter and redraws
                                // the fragment so the row shows the new state.
                                ReadingSession.setReadEnhancement(!ReadingSession.readEnhancement);
                                Fusion.syncForceTTS("" + (ReadingSession.readEnhancement ? "" : ""));
                                refreshFragment();
                            } else {
                                super.onCmdItemClicked(mItem);
                            }
                        }
                    });
                }
            } else if (mItem.cmdStrId == R.string.setfontsize) {
                fontSizeOption.showOptions();
            } else if (mItem.cmdStrId == R.string.setbackgroundmode) {
                backgroundModeOption.showOptions();
            } else if (mItem.cmdStrId == R.string.remember_last_reading) {
                toggleSettingAndRefresh("remember_last_reading", true, settingsItemsLoader);
            }
        }
    };

    /**
     * A cache of the stored music list. The loader, the select listener and request 8 reload it
     * from AppSettings. The operate listener then changes this cache and saves it, relying on the
     * select listener having just reloaded it.
     */
    List<BgMusicItemWrap> bgMusicList;

    /**
     * Always builds the same three rows: the play toggle, the selected music name (empty when none
     * is stored) and the volume. The volume is shown as the stored float times ten, cut to an int,
     * so 0.5 shows as 5.
     */
    ListTouchFormActivity.ItemListPreparer bgMusicLoader = new ListTouchFormActivity.ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();

            boolean isPlay = AppSettings.getInstance().getBoolean("BookPlayBGMusic", false);
            CommandItem isPlayItem = new CommandItem(R.string.play_bg_music, getString(R.string.play_bg_music),
                    isPlay ? "" : "");
            isPlayItem.detailedIntro = isPlay ? "关闭后，读书时不播放背景音乐。" : "开启后，读书同时播放背景音乐。";
            mItemList.add(isPlayItem);
            BgMusicItemWrap bgMusicName = AppSettings.getInstance().getBgMusicPosition();
            mItemList.add(new CommandItem(R.string.bg_muisic_sel, getString(R.string.bg_muisic_sel),
                    bgMusicName != null ? bgMusicName.BgMusicName : ""));
            mItemList.add(new CommandItem(R.string.setvolum, BookList.this.getString(R.string.setvolum), String
                    .valueOf((int) (AppSettings.getInstance().getBgMusicVolume() * 10))));
        }
    };

    /**
     * Handles the three rows from bgMusicLoader. The toggle redraws in place, while the other two
     * push new levels.
     */
    OnItemClickListener bgMusicClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            CommandItem mItem = (CommandItem) mItemList.get(p);

            if (mItem.cmdStrId == R.string.play_bg_music) {
                // Playing background music defaults to false here, matching the loader's default.
                toggleSettingAndRefresh("BookPlayBGMusic", false, bgMusicLoader);
            } else if (mItem.cmdStrId == R.string.bg_muisic_sel) {
                ListTouchFormActivity.LevelInfo li = new ListTouchFormActivity.LevelInfo(null,
                        bgMusicSelectClickListener, bgMusicListLoader, bgMusicListLoader);
                li.setStrings(getString(R.string.bg_muisic_selview), getString(R.string.bg_muisic_selview)
                        + "，该界面是个列表界面，每项为一个背景音乐选项。选中并单击，设置读书背景音乐");
                notifyNewLevelEnter(BookList.this, li);
            } else if (mItem.cmdStrId == R.string.setvolum) {
                ListTouchFormActivity.LevelInfo li = new ListTouchFormActivity.LevelInfo(volumeIds,
                        volumeClickListener, null, null);
                li.setStrings(getString(R.string.setvolumview),
                        BookList.this.getString(R.string.setvolumview) + "，该界面是个列表界面，每个选项为一个音量值，选中并点击，设置背景音乐音量");
                notifyNewLevelEnter(BookList.this, li);
            }
        }
    };

    /**
     * Ten labels in ascending order. volumeClickListener maps position 0 to 0.1 and position 9 to
     * 1.0.
     */
    private int[] volumeIds = new int[] { R.string.v1, R.string.v2, R.string.v3,
            R.string.v4, R.string.v5, R.string.v6, R.string.v7,
            R.string.v8, R.string.v9, R.string.v10 };

    /**
     * Maps the clicked label to a volume by comparing ids. For example, position 4 holds v5 and
     * gives 0.5. The value would stay 0 only for an id that matches none of the ten.
     */
    OnItemClickListener volumeClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            float volumeValue = 0;
            if (volumeIds[p] == R.string.v1) {
                volumeValue = .1f;
            } else if (volumeIds[p] == R.string.v2) {
                volumeValue = .2f;
            } else if (volumeIds[p] == R.string.v3) {
                volumeValue = 0.3f;
            } else if (volumeIds[p] == R.string.v4) {
                volumeValue = 0.4f;
            } else if (volumeIds[p] == R.string.v5) {
                volumeValue = 0.5f;
            } else if (volumeIds[p] == R.string.v6) {
                volumeValue = 0.6f;
            } else if (volumeIds[p] == R.string.v7) {
                volumeValue = 0.7f;
            } else if (volumeIds[p] == R.string.v8) {
                volumeValue = 0.8f;
            } else if (volumeIds[p] == R.string.v9) {
                volumeValue = 0.9f;
            } else if (volumeIds[p] == R.string.v10) {
                volumeValue = 1.0f;
            }
            AppSettings.getInstance().setBgMusicVolume(volumeValue);
            SpeakManager.getInstance().speak("");
            notifyBackToPreviousLevel(BookList.this);
        }
    };

    /**
     * On first use, with no stored list, it seeds one built-in entry whose pathName is the raw
     * resource id as a string and whose isLocal is true, then saves it. After the music entries it
     * adds a final command row whose cmdStrId equals the list size. That row's click position
     * therefore equals bgMusicList.size().
     */
    ListTouchFormActivity.ItemListPreparer bgMusicListLoader = new ListTouchFormActivity.ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();

            bgMusicList = AppSettings.getInstance().getBgMusicList();
            if (bgMusicList == null) {
                bgMusicList = new ArrayList<BgMusicItemWrap>();
                BgMusicItemWrap initMusic = new BgMusicItemWrap("", String.valueOf(R.raw.bgmusic), true);
                bgMusicList.add(initMusic);
                AppSettings.getInstance().setBgMusicList(bgMusicList);
            }
            for (BgMusicItemWrap item : bgMusicList) {
                mItemList.add(item);
            }
            mItemList.add(new CommandItem(bgMusicList.size(), "从SD卡中选取背景音乐"));
        }
    };

    int bgMusicOperateIds[] = { R.string.bg_music_seted, R.string.bg_music_delete };

    private BgMusicItemWrap selectedBgMusic;

    /**
     * Positions below the list size are music entries, and the trailing row opens a file picker.
     * Built-in (isLocal) entries are selected at once. Other entries open a set-or-delete level,
     * so only those can be deleted.
     */
    OnItemClickListener bgMusicSelectClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            bgMusicList = AppSettings.getInstance().getBgMusicList();

            if (p < bgMusicList.size()) {
                selectedBgMusic = bgMusicList.get(p);
                if (!selectedBgMusic.isLocal) {
                    ListTouchFormActivity.LevelInfo li = new ListTouchFormActivity.LevelInfo(bgMusicOperateIds,
                            bgMusicOperateClickListener, null, null);
                    li.setStrings(getString(R.string.bg_music_operate), getString(R.string.bg_music_operate)
                            + "，该界面是个列表界面，包括设置为背景音乐和删除该背景音乐两个选项，选中并单击，进行不同的操作");
                    notifyNewLevelEnter(BookList.this, li);
                } else {
                    AppSettings.getInstance().setBgMusicPosition(selectedBgMusic);
                    SpeakManager.getInstance().speak("");
                    notifyBackToPreviousLevel(BookList.this);
                }
            } else {
                Intent intent = new Intent(BookList.this, FileExplorer.class);
                // Opens the file picker in the last-used music folder when one is stored. The
                // result comes back as request 8.
                String MusicFolder = AppSettings.getInstance().getString("MusicFolder", null);
                if (MusicFolder != null) {
                    intent.putExtra("TargetPath", MusicFolder);
                }
                intent.putExtra("InvokeType", 1);
                BookList.this.startActivityForResult(intent, 8);
            }
        }
    };

    /**
     * Acts on selectedBgMusic, which the select listener saved just before this level opened.
     */
    OnItemClickListener bgMusicOperateClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            int selectedCmdId = bgMusicOperateIds[p];
            if (selectedCmdId == R.string.bg_music_seted) {
                AppSettings.getInstance().setBgMusicPosition(selectedBgMusic);
                SpeakManager.getInstance().speak("");
                // Pops two levels, past both this level and the music list, back to the
                // background-music menu.
                notifyBackToPreviousLevel(BookList.this, 2);
            } else if (selectedCmdId == R.string.bg_music_delete) {
                BgMusicItemWrap bgMusicPrad = AppSettings.getInstance().getBgMusicPosition();
                // If the entry being deleted is the current selection, matched by path and name,
                // the stored selection is removed so it no longer points at a missing entry.
                if (bgMusicPrad != null && bgMusicPrad.pathName.equals(selectedBgMusic.pathName)
                        && bgMusicPrad.BgMusicName.equals(selectedBgMusic.BgMusicName)) {
                    AppSettings.getInstance().remove("BgMusicPosition");
                }
                bgMusicList.remove(selectedBgMusic);
                AppSettings.getInstance().setBgMusicList(bgMusicList);
                SpeakManager.getInstance().speak("");
                notifyBackToPreviousLevel(BookList.this);
            }
        }
    };

    /**
     * Dispatches the main menu rows by cmdStrId. Ids not listed do nothing.
     */
    OnItemClickListener mainMenuClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            CommandItem mItem = (CommandItem) mItemList.get(p);
            if (mItem.cmdStrId == R.string.openbookfolder) {
                // Without an SD card the file browser is not opened. Otherwise it starts in the
                // folder last searched with InvokeType 2 and returns no result here.
                if (DeviceInfo2.hasSdCard(BookList.this)) {
                    SpeakManager.getInstance().speak("");
                    Intent intent = new Intent(getApplication(), FileExplorer.class);
                    String lastSearchFolder = AppSettings.getInstance().getString("BookLastSearchFolder", null);
                    if (lastSearchFolder != null)
                        intent.putExtra("TargetPath", lastSearchFolder);
                    intent.putExtra("InvokeType", 2);
                    startActivity(intent);
                } else {
                    SpeakManager.getInstance().speak("没有找到数据卡。");
                }
            } else if (mItem.cmdStrId == R.string.local_bookshelf) {
                // A null keyword shows the whole shelf, with search and add rows, instead of
                // search results.
                searchBookset(null);
            } else if (mItem.cmdStrId == R.string.bookmarks) {
                // The bookmark count is checked first because bookmarksLoader reads the first row
                // without checking that one exists, so the list must never be entered empty.
                Cursor bkCsr = BookPreferences.queryBookmarks(BookList.this);

                int n = bkCsr.getCount();
                bkCsr.close();
                if (n > 0) {
                    ListTouchFormActivity.LevelInfo li = new ListTouchFormActivity.LevelInfo(null,
                            bookmarksClickListener, bookmarksLoader, bookmarksLoader);
                    li.setStrings(getString(R.string.bookmarks_w), getString(R.string.bookmarks_w)
                            + ", 列出所有标签,选中并点击,进入标签操作界面");
                    notifyNewLevelEnter(BookList.this, li);
                } else {
                    SpeakManager.getInstance().speak("您没有保留任何本地书签");
                }
            } else if (mItem.cmdStrId == R.string.booksettings) {
                SpeakManager.getInstance().speak("");
                inBookSettings = true;

                ListTouchFormActivity.LevelInfo li = new ListTouchFormActivity.LevelInfo(null,
                        settingsClickListener, settingsItemsLoader, settingsItemsLoader);
                li.setStrings(getString(R.string.booksettings), getString(R.string.booksettings)
                        + "，该界面是个列表界面，自上而下排布的是读书发音角色、读书发音速度、读书读屏音量、读书读屏音调、读书数字读法、读书单词发音格式、读书发音风格、读书朗读音效、读书背景音乐和读书定时睡眠共十个列表项。选中并单击，进入对应的设置界面");
                notifyNewLevelEnter(BookList.this, li);
            } else if (mItem.cmdStrId == R.string.booknetwork) {
                BookStoreListActivity.showFirstTimeNotice(BookList.this);
            } else if (mItem.cmdStrId == R.string.downloadmanager) {
                Intent it = new Intent(BookList.this, DownloadMainActivity.class);
                BookList.this.startActivity(it);
            } else if (mItem.cmdStrId == R.string.readrecords) {
                RecordsListActivity.launch(BookList.this, 1);
            } else if (mItem.cmdStrId == R.string.readmybooks) {
                RecordsListActivity.launch(BookList.this, 2);
            } else if (mItem.cmdStrId == R.string.item_sync) {
                // runAfter returns 200 in every case, and postTask treats 200 as success. Any
                // other code speaks the error message, if there is one, and stays on the menu.
                NewDAuth.getInstance().loginCloud(BookList.this, getPackageName(), new IDAuthTask() {
                    @Override
                    public int runAfter(Context owner, AsyncTaskDialog dialog, String userId) {
                        return 200;
                    }

                    @Override
                    public void postTask(Context owner, int retcode, String errMsg) {
                        if (retcode != 200) {
                            if (!Fusion.isEmpty(errMsg)) {
                                Fusion.syncForceTTS(errMsg);
                            }
                            return;
                        }
                        // 登录成功，切换到同步界面
                        owner.startActivity(new Intent(owner, Syncv1Activity.class));
                    }
                });
            }
        }
    };

    /**
     * Set when a bookmark is clicked. The operations level and request 14 read it.
     */
    private BookmarkItem selectedBookmark = null;

    /**
     * Loads every bookmark row into mItemList. The do-while reads the row moveToFirst lands on
     * without checking it, so callers only show this level when the count is above zero.
     */
    ListTouchFormActivity.ItemListPreparer bookmarksLoader = new ListTouchFormActivity.ItemListPreparer() {
        @SuppressLint("Range")
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            Cursor csr = BookPreferences.queryBookmarks(BookList.this);

            csr.moveToFirst();
            int colid = csr.getColumnIndex("_id");
            int colname = csr.getColumnIndex("bookname");
            int coldes = csr.getColumnIndex("bookmarksdescripsion");
            int colprogress = csr.getColumnIndex("readprocess");
            int bookpath = csr.getColumnIndex("bookpath");
            do {
                int id = csr.getInt(colid);

                String name = csr.getString(colname);
                String des = csr.getString(coldes);
                int progress = csr.getInt(colprogress);
                String path = csr.getString(bookpath);

                mItemList.add(new BookmarkItem(id, name, des, progress, path));
                // Logs each row as JSON at error level with an empty tag, using fastjson. This
                // does not change the list.
                Log.e("", JSON.toJSONString(new BookmarkItem(id, name, des, progress, path)));
            } while (csr.moveToNext());
        }
    };

    /**
     * Saves the clicked bookmark and opens a three-choice operations level. The nested listener is
     * built fresh on each click.
     */
    OnItemClickListener bookmarksClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            selectedBookmark = (BookmarkItem) mItemList.get(p);
            Log.e("", JSON.toJSONString(selectedBookmark));
            int[] bookmarkOperations = new int[] { R.string.openbookmark, R.string.delete,
                    R.string.deleteallbookmarks, };

            OnItemClickListener l = new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int p, long id) {
                    int selectedCmdId = ((CommandItem) mItemList.get(p)).cmdStrId;

                    // 打开标签
                    if (selectedCmdId == R.string.openbookmark) {
                        File file = new File(selectedBookmark.getPath());
                        // A bookmark opens only if its file exists and is not empty. The shelf
                        // entry for that path is then told to start at the saved progress.
                        if (file.exists() && file.length() > 0) {
                            DeviceInfo2.log("Util_", "--------------Start read bookmark--");
                            BookInSelf bookInSelf = BookInSelf.checkBookInSelf(BookList.this,
                                    selectedBookmark.getPath());
                            bookInSelf.setStartPos(selectedBookmark.getProgress());
                            BookContentRead.openBookWithCallback(BookList.this, bookInSelf.bookpath, bookInSelf);
                        } else {
                            SpeakManager.getInstance().speak("文件不存在或文件为空");
                        }
                    }
                    // 删除标签
                    else if (selectedCmdId == R.string.delete) {
                        // Both delete choices only ask for confirmation here. The actual deletion
                        // happens in onActivityResult under request 14 (one bookmark) or 15 (all
                        // bookmarks).
                        Intent it = new Intent(BookList.this, DialogActivity.class);
                        it.putExtra("PromptString", "您确定要删除本地书签吗？");
                        BookList.this.startActivityForResult(it, 14);
                    }
                    // 删除所有标签
                    else if (selectedCmdId == R.string.deleteallbookmarks) {
                        Intent it = new Intent(BookList.this, DialogActivity.class);
                        it.putExtra("PromptString", "您确定要删除所有本地书签吗？");
                        BookList.this.startActivityForResult(it, 15);
                    }
                }
            };

            ListTouchFormActivity.LevelInfo li = new ListTouchFormActivity.LevelInfo(bookmarkOperations, l, null, null);

            li.setStrings(getString(R.string.bookmarkoperate_w), getString(R.string.bookmarkoperate_w)
                    + ", 列出所有对标签的操作,选中并点击,进行相应的操作");

            notifyNewLevelEnter(BookList.this, li);
        }
    };

    /**
     * The order of these ids is the order of the main menu rows.
     */
    private int mainMenuIds[] = { R.string.openbookfolder, R.string.local_bookshelf, R.string.bookmarks,
            R.string.booknetwork, R.string.readmybooks, R.string.readrecords, R.string.item_sync,
            R.string.downloadmanager, R.string.booksettings, };

    /**
     * Set when a book set row is clicked in the shelf fragment. The book set operations, the
     * encoding choice and requests 10 and 11 all read it.
     */
    private int currentBooksetId = 0;

    /**
     * Runs the operations offered for a book set. When the set holds one book, the read and
     * encoding choices act on the row with the highest _id, because the query sorts _id descending
     * and moveToFirst takes that row.
     */
    OnItemClickListener booksetOperateClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            int selectedCmdId = ((CommandItem) mItemList.get(p)).cmdStrId;
            if (selectedCmdId == R.string.readcontent) {
                Cursor cs = BookPreferences.getWritableDb(BookList.this).query("table_books",
                        null, "setid=" + currentBooksetId, null, null, null, "_id DESC");
                cs.moveToFirst();
                Intent intent = new Intent(getApplication(), BookContentRead.class);
                @SuppressLint("Range") int bookid = cs.getInt(cs.getColumnIndex("_id"));
                @SuppressLint("Range") String path = cs.getString(cs
                        .getColumnIndex("bookpath"));
                intent.putExtra("BooksetID", currentBooksetId);
                intent.putExtra("BookID", bookid);
                intent.putExtra("BookPathName", path);
                File file = new File(path);
                // The reader starts only if the file exists and is not empty. Otherwise the user
                // hears a spoken notice and the cursor is still closed below.
                if (file.exists() && file.length() > 0) {
                    startActivity(intent);
                } else {
                    SpeakManager.getInstance().speak("文件不存在或文件为空");
                }
                cs.close();
            } else if (selectedCmdId == R.string.open_bookset) {
                // 打开书集
                ListTouchFormActivity.ItemListPreparer booksetBooksLoader = new ListTouchFormActivity.ItemListPreparer() {
                    @SuppressLint("Range")
                    @Override
                    public void doSomethingWithItemList() {
                        mItemList.clear();
                        booksetBooks.clear();
                        Cursor bookCursor = BookPreferences.getWritableDb(BookList.this).query(
                                "table_books", null, "setid=" + currentBooksetId, null, null, null,
                                "_id ASC");
                        // Reads the first row without checking it. The shelf only offers
                        // open_bookset when the set holds more than one book.
                        bookCursor.moveToFirst();

                        int booksetId = currentBooksetId;
                        do {
                            int bookId = bookCursor
                                    .getInt(bookCursor.getColumnIndex("_id"));
                            String bookname = bookCursor.getString(bookCursor
                                    .getColumnIndex("bookname"));
                            String bookPathName = bookCursor.getString(bookCursor
                                    .getColumnIndex("bookpath"));
                            int readProcess = bookCursor.getInt(bookCursor
                                    .getColumnIndex("readprocess"));
                            int currentpagenumber = bookCursor.getInt(bookCursor
                                    .getColumnIndex("currentpagenumber"));
                            String encode = bookCursor.getString(bookCursor
                                    .getColumnIndex("encode"));
                            int textSize = bookCursor.getInt(bookCursor
                                    .getColumnIndex("textsize"));
                            BookInSelf book = new BookInSelf(booksetId, bookId, bookname, bookPathName, readProcess,
                                    currentpagenumber, encode, textSize);
                            booksetBooks.add(book);
                        } while (bookCursor.moveToNext());

                        mItemList.addAll(booksetBooks);
                        bookCursor.close();
                    }
                };

                LevelInfo li = new LevelInfo(null, booksetItemClickListener, booksetBooksLoader, booksetBooksLoader);
                li.setStrings(getString(R.string.booksetslist),
                        getString(R.string.booksetslist) + ", 列出对书集内所有图书，选中并点击，进行操作界面");
                notifyNewLevelEnter(BookList.this, li);

            } else if (selectedCmdId == R.string.delete) {
                // 删除数据库中关联信息
                // 删除，只从书架删除，原文件会保留
                Intent intent = new Intent(BookList.this, DialogActivity.class);
                intent.putExtra("PromptString", "");
                BookList.this.startActivityForResult(intent, 10);
            } else if (selectedCmdId == R.string.delete_includefile) {
                // 删除，书架和原文件都删除
                Intent intent = new Intent(BookList.this, DialogActivity.class);
                intent.putExtra("PromptString", "您确定要删除书集和原文件吗？");
                BookList.this.startActivityForResult(intent, 11);
            } else if (selectedCmdId == R.string.encode_sel) {
                // Picks the highest-_id book of the set as the target for the encoding change.
                // encodeClickListener reads it from selectedBookId.
                Cursor cs = BookPreferences.getWritableDb(BookList.this).query("table_books",
                        null, "setid=" + currentBooksetId, null, null, null, "_id DESC");
                cs.moveToFirst();
                @SuppressLint("Range") int bookid = cs.getInt(cs.getColumnIndex("_id"));
                selectedBookId = bookid;
                cs.close();

                int[] encodeOperations = new int[] { R.string.encode_gb2312, R.string.encode_big5,
                        R.string.encode_utf8, R.string.encode_utf8_bom, R.string.encode_utf16 };

                LevelInfo liL = new LevelInfo(encodeOperations, encodeClickListener, null, null);
                liL.setStrings(getString(R.string.bookencodesel),
                        getString(R.string.bookencodesel) + ", 列出可能的图书编码,选择并点击,设置该书的编码");

                notifyNewLevelEnter(BookList.this, liL);
            }
        }
    };

    /**
     * The book whose encode column encodeClickListener updates. It is set either from a
     * single-book set or from the selected book of a larger set.
     */
    private int selectedBookId = -1;

    /**
     * Maps the chosen label to a charset name, writes it to the book's encode column, then reads
     * the row back and opens the reader. The two UTF-8 choices store different strings, "utf-8"
     * and "UTF-8". An unknown label returns before anything is written.
     */
    OnItemClickListener encodeClickListener = new OnItemClickListener() {
        @SuppressLint("Range")
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            int selectedCmdId = ((CommandItem) mItemList.get(p)).cmdStrId;
            String encode = null;
            if (selectedCmdId == R.string.encode_gb2312) {
                encode = "gb2312";
            } else if (selectedCmdId == R.string.encode_big5) {
                encode = "big5";
            } else if (selectedCmdId == R.string.encode_utf8) {
                encode = "utf-8";
            } else if (selectedCmdId == R.string.encode_utf8_bom) {
                encode = "UTF-8";
            } else if (selectedCmdId == R.string.encode_utf16) {
                encode = "utf-16";
            } else {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("encode", encode);
            BookPreferences.getWritableDb(BookList.this).update("table_books", values,
                    "_id=" + selectedBookId, null);
            Cursor cs = BookPreferences.getWritableDb(BookList.this).query("table_books", null,
                    "_id=" + selectedBookId, null, null, null, "_id DESC");
            cs.moveToFirst();
            Intent intent = new Intent(getApplication(), BookContentRead.class);
            int bookid = cs.getInt(cs.getColumnIndex("_id"));
            String path = cs.getString(cs.getColumnIndex("bookpath"));
            // BooksetID comes from currentBooksetId, not from the updated row, so it is the set
            // chosen last on the shelf.
            intent.putExtra("BooksetID", currentBooksetId);
            intent.putExtra("BookID", bookid);
            intent.putExtra("BookPathName", path);
            File file = new File(path);
            if (file.exists() && file.length() > 0) {
                startActivity(intent);
            } else {
                SpeakManager.getInstance().speak("文件不存在或文件为空");
            }
            cs.close();
        }
    };

    /**
     * Filled by booksetBooksLoader. Its order matches the on-screen list so that selectedBookIndex
     * can index into it.
     */
    private ArrayList<BookInSelf> booksetBooks = new ArrayList<BookInSelf>();

    private int selectedBookIndex = 0;

    /**
     * Saves the position and builds the operation list. The last position offers only move up, the
     * first only move down, and others both. The last-position test runs before the first-position
     * test.
     */
    OnItemClickListener booksetItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            selectedBookIndex = p;

            int[] bookOperations = null;

            if (p == mItemList.size() - 1) {
                bookOperations = new int[] { R.string.readcontent, R.string.encode_sel, R.string.delete,
                        R.string.delete_includefile, R.string.moveup, };
            } else if (p == 0) {
                bookOperations = new int[] { R.string.readcontent, R.string.encode_sel, R.string.delete,
                        R.string.delete_includefile, R.string.movedown, };
            } else {
                bookOperations = new int[] { R.string.readcontent, R.string.encode_sel, R.string.delete,
                        R.string.delete_includefile, R.string.moveup, R.string.movedown, };
            }

            LevelInfo liL = new LevelInfo(bookOperations, bookItemClickListener, null, null);
            liL.setStrings(getString(R.string.bookoperate_w),
                    getString(R.string.bookoperate_w) + ", 列出对书集项的所有操作，选中并点击，进行相应的操作");

            notifyNewLevelEnter(BookList.this, liL);
        }
    };

    BookInSelf selectedBook = null;

    /**
     * Reads the book from booksetBooks at the position the previous level saved, so that list must
     * not have changed in between.
     */
    OnItemClickListener bookItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            int selectedCmdId = ((CommandItem) mItemList.get(p)).cmdStrId;
            selectedBook = booksetBooks.get(selectedBookIndex);
            if (selectedCmdId == R.string.readcontent) {
                BookContentRead.openBookWithCallback(BookList.this, selectedBook.getBookpath(), selectedBook);
            } else if (selectedCmdId == R.string.delete) {
                // 删除数据库中关联信息
                // 删除，只从书架删除，原文件会保留
                Intent intent = new Intent(BookList.this, DialogActivity.class);
                intent.putExtra("PromptString", "您确定要将此图书从书集内删除吗？");
                BookList.this.startActivityForResult(intent, 12);
            } else if (selectedCmdId == R.string.delete_includefile) {
                // 删除，书架和原文件都删除
                Intent intent = new Intent(BookList.this, DialogActivity.class);
                intent.putExtra("PromptString", "您确定要将此图书从书集内删除并删除图书原文件吗？");
                BookList.this.startActivityForResult(intent, 13);
            } else if (selectedCmdId == R.string.moveup) {
                // Swaps the _id values of this book and the one above it. Each update matches by
                // old _id and bookpath, so after the first update the second still finds the right
                // row even though two rows briefly share an _id. Example: the selected book has id
                // 7 and path B, and the previous one has id 5 and path A. B becomes 5, then A
                // becomes 7, so B now sorts first.
                BookInSelf previousBook = booksetBooks.get(selectedBookIndex - 1);
                ContentValues values = new ContentValues();
                values.put("_id", previousBook.bookid);
                BookPreferences.getWritableDb(BookList.this).update("table_books", values,
                        "_id=? and bookpath=?",
                        new String[] { String.valueOf(selectedBook.bookid), selectedBook.bookpath });

                values.clear();
                values.put("_id", selectedBook.bookid);
                BookPreferences.getWritableDb(BookList.this).update("table_books", values,
                        "_id=? and bookpath=?", new String[] { String.valueOf(previousBook.bookid), previousBook.bookpath });
                notifyBackToPreviousLevel(BookList.this);
                SpeakManager.getInstance().speak("");
            } else if (selectedCmdId == R.string.movedown) {
                // The mirror of move up, swapping with the next book. It needs selectedBookIndex +
                // 1 to exist, which the operation list ensures by leaving move down off the last
                // position.
                BookInSelf nextBook = booksetBooks.get(selectedBookIndex + 1);
                ContentValues values = new ContentValues();
                values.put("_id", nextBook.bookid);
                BookPreferences.getWritableDb(BookList.this).update("table_books", values,
                        "_id=? and bookpath=?",
                        new String[] { String.valueOf(selectedBook.bookid), selectedBook.bookpath });

                values.clear();
                values.put("_id", selectedBook.bookid);
                BookPreferences.getWritableDb(BookList.this).update("table_books", values,
                        "_id=? and bookpath=?", new String[] { String.valueOf(nextBook.bookid), nextBook.bookpath });
                notifyBackToPreviousLevel(BookList.this);
                SpeakManager.getInstance().speak("");
            } else if (selectedCmdId == R.string.encode_sel) {
                // Uses this book's id directly, unlike the single-book path that queries for the
                // highest _id.
                selectedBookId = selectedBook.bookid;

                int[] encodeOperations = new int[] { R.string.encode_gb2312, R.string.encode_big5,
                        R.string.encode_utf8, R.string.encode_utf8_bom, R.string.encode_utf16 };

                LevelInfo liL = new LevelInfo(encodeOperations, encodeClickListener, null, null);
                liL.setStrings(getString(R.string.bookencodesel),
                        getString(R.string.bookencodesel) + ", 列出可能的图书编码,选择并点击,设置该书的编码");

                notifyNewLevelEnter(BookList.this, liL);
            } 
        }
    };

    /**
     * One bookmark row. It speaks the name followed by the description and keeps the path and
     * progress for reopening.
     */
    class BookmarkItem extends BaseItem2 {
        private int id = 0;
        private String name = null;
        private String des = null;
        private int progress = 0;
        private String path = null;

        public BookmarkItem(int id, String name, String des, int prog, String path) {
            this.setId(id);
            this.setName(name);
            this.setDes(des);
            this.setProgress(prog);
            this.setPath(path);
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public String getDes() {
            return des;
        }

        @Override
        protected String getSpeakString() {
            return getName() + "," + getDes();
        }

        @Override
        protected String getDescription() {
            return getDes();
        }

        @Override
        protected String getItem() {
            return getName();
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDes(String des) {
            this.des = des;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    // 搜索读书集合
    private void searchBookset(final String keyword) {
        // Shows the shelf, or the book sets whose name contains the keyword. A null keyword lists
        // every set, with search and add rows on top. A keyword search first checks for any match,
        // so an empty result is spoken instead of opening an empty list.
        String item = keyword;

        if (item != null) {
            // Removes all whitespace, so "my book" searches for "mybook". A keyword made only of
            // spaces is rejected.
            item = item.replaceAll("\\s", "");

            if (item.isEmpty()) {
                Fusion.syncTTS("搜索关键字为空");
                return;
            }
        }

        final String searchKeyword = item;

        String selection = null;
        String[] selectionArgs = null;

        if (searchKeyword != null) {
            selection = "setname like ?";
            // In SQL LIKE, the doubled percent signs are just repeated wildcards, so this pattern
            // works the same as "%keyword%".
            selectionArgs = new String[] { "%%" + searchKeyword + "%%" };
            Cursor c = BookPreferences.getWritableDb(this).query("table_bookset", null,
                    selection, selectionArgs, null, null, null);
            try {
                if (c.getCount() == 0) {
                    Fusion.syncTTS("没有找到相关图书");
                    return;
                }
            } finally {
                c.close();
            }
        }

        // Final copies let the anonymous fragment use the same filter when it fills its list.
        final String where = selection;
        final String[] args = selectionArgs;

        enter(new CommonListFragment(this) {
            @Override
            public String getPromptText() {
                return searchKeyword == null ? BookList.this.getString(R.string.bookshelf_w) : "搜索结果界面";
            }

            @SuppressLint("Range")
            @Override
            public void fillListView(List<BaseItem2> buf) {
                // The search and add rows use ids -1 and -2. Book set rows use their table _id as
                // cmdStrId, and onCmdItemClicked tells them apart by that value.
                if (searchKeyword == null) {
                    buf.add(new CommandItem(-1, BookList.this.getString(R.string.search)));
                    buf.add(new CommandItem(-2, BookList.this.getString(R.string.booktoshelf)));
                }

                String[] mSyncColumns = { "_id", "setname" };

                // Sets are listed in descending last_readed order. The same where clause and
                // arguments as the count check are used here.
                Cursor bs = BookPreferences.getWritableDb(BookList.this).query("table_bookset",
                        mSyncColumns, where, args, null, null, "last_readed DESC");

                if (bs.getCount() > 0) {
                    bs.moveToFirst();
                    do {
                        int bookSetId = bs.getInt(bs.getColumnIndex("_id"));
                        String bookSetName = bs.getString(bs.getColumnIndex("setname"));
                        CommandItem tmpItem = new CommandItem(bookSetId, bookSetName);
                        tmpItem.cmdStr = bookSetName;
                        buf.add(tmpItem);
                    } while (bs.moveToNext());
                }
                bs.close();
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                int p = item.cmdStrId;
                if (p == -1) {
                    InputDialog.setBackConfirm(false);
                    // The input callback calls searchBookset again with the typed text, which
                    // pushes a results fragment on top of the shelf.
                    InputDialog.openInput(BookList.this, "", null, null, InputType.TYPE_CLASS_TEXT,
                            InputDialog.DefaultValidator, text -> searchBookset(text));
                } else if (p == -2) {
                    if (DeviceInfo2.hasSdCard(BookList.this)) {
                        SpeakManager.getInstance().speak("");
                        Intent intent = new Intent(BookList.this.getApplication(), FileExplorer.class);
                        String targetPath = AppSettings.getInstance().getString("BookLastSearchFolder", null);
                        if (targetPath != null) {
                            intent.putExtra("TargetPath", targetPath);
                        }
                        // Request 9 comes back here when the picker closes, and onActivityResult
                        // refreshes the current page so newly added sets appear.
                        intent.putExtra("InvokeType", 5);
                        BookList.this.startActivityForResult(intent, 9);
                    } else {
                        SpeakManager.getInstance().speak("没有找到数据卡。");
                    }
                } else {
                    // Saved before the count query so that the operations level and any later
                    // confirmation dialog act on this set.
                    currentBooksetId = p; // 改变书集ID

                    Cursor cursor = BookPreferences.getWritableDb(BookList.this).query(
                            "table_books", null, "setid=" + currentBooksetId, null, null, null,
                            "_id DESC");
                    if (cursor.getCount() != 0) {
                        int[] operations = null;

                        // A single-book set offers book actions directly. Larger sets offer
                        // opening the set, which leads to the per-book list.
                        if (cursor.getCount() == 1) {
                            operations = new int[] { R.string.readcontent, R.string.encode_sel, R.string.delete,
                                    R.string.delete_includefile, };
                        } else {
                            operations = new int[] { R.string.open_bookset, R.string.delete, R.string.delete_includefile, };
                        }
                        LevelInfo li = new LevelInfo(operations, booksetOperateClickListener, null, null);
                        li.setStrings(BookList.this.getString(R.string.bookoperate_w),
                                BookList.this.getString(R.string.bookoperate_w) + ", 列出对书集项的所有操作，选中并点击，进行相应的操作");
                        BookList.this.notifyNewLevelEnter(BookList.this, li);
                    } else {
                        // An empty set does not push a level and only speaks a notice.
                        SpeakManager.getInstance().speakNow("书集中没有图书");
                    }
                    cursor.close();
                }
            }
        });
    }

    // 多角色朗读设置
    private void showMultiRoleSettings() {
        // Lists the two sub-role voices. Each row shows a state word and that role's engine name.
        // Clicking a row opens the engine settings for that role's preference, with an on/off row
        // added at the top.
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<BaseItem2> buf) {
                buf.add(new CommandItem(0, "", (ReadingSession.sub0Enabled ? "" : "")
                        + ReadingSession.sub0Conf.getInVoiceEngine().getName()));
                buf.add(new CommandItem(1, "", (!ReadingSession.sub1Enabled ? "" : "")
                        + ReadingSession.sub1Conf.getInVoiceEngine().getName()));
            }

            @Override
            public String getPromptText() {
                return "多角色朗读设置界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                final boolean isFirstRole = item.cmdStrId == 0;
                BookInVoicePreference preference = isFirstRole ? ReadingSession.sub0Conf
                        : ReadingSession.sub1Conf;
                BookList.this.enter(new InVoiceEngineSettingsFragment(BookList.this, preference) {
                    // Copies the role's enabled state when the fragment is made. The toggle below
                    // flips this copy and writes it back through the ReadingSession setter for the
                    // same role.
                    boolean roleEnabled = isFirstRole ? ReadingSession.sub0Enabled
                            : ReadingSession.sub1Enabled;

                    @Override
                    public void fillListView(List<BaseItem2> buf) {
                        super.fillListView(buf);
                        // Added at index 0 so the toggle is the first row, above the base engine
                        // rows.
                        buf.add(0, new CommandItem(100, roleEnabled ? "" : ""));
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem roleItem) {
                        if (roleItem.cmdStrId == 100) {
                            roleEnabled = !roleEnabled;
                            if (isFirstRole) {
                                ReadingSession.setSub0Enabled(roleEnabled);
                            } else {
                                ReadingSession.setSub1Enabled(roleEnabled);
                            }
                            // Speaks the row text as it stood before the refresh, then redraws,
                            // and returns without passing the click to the base class.
                            Fusion.syncForceTTS("" + roleItem.cmdStr);
                            refreshFragment();
                            return;
                        }
                        super.onCmdItemClicked(roleItem);
                    }
                });
            }
        });
    }

    /**
     * Finishes actions that waited on another screen, chosen by request code. 8 adds picked music,
     * 9 refreshes the shelf, 10 to 13 delete sets or books, 14 and 15 delete bookmarks, 1000
     * resumes transferDialog, and 2000 handles migration. Most branches act only when resultCode
     * is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 3) {
            SpeakManager.getInstance().speakNow(getString(R.string.bookitem_op_w));
        } else if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                String musicPathName = data.getStringExtra("FilePathName");
                if (musicPathName != null) {
                    File file = new File(musicPathName);
                    // The folder and the file name are stored separately. The folder becomes the
                    // picker's next starting point and the entry's pathName.
                    String musicPath = file.getParent();
                    String musicName = file.getName();
                    if (musicPath != null) {
                        AppSettings.getInstance().setMusicFolder(musicPath);
                    }
                    bgMusicList = AppSettings.getInstance().getBgMusicList();
                    // The same first-use seeding as bgMusicListLoader, so the built-in entry is
                    // present even when the picker was reached another way.
                    if (bgMusicList == null) {
                        bgMusicList = new ArrayList<BgMusicItemWrap>();
                        BgMusicItemWrap initMusic = new BgMusicItemWrap("", String.valueOf(R.raw.bgmusic), true);
                        bgMusicList.add(initMusic);
                        AppSettings.getInstance().setBgMusicList(bgMusicList);
                    }
                    BgMusicItemWrap bgMuisc = new BgMusicItemWrap(musicName, musicPath, false);
                    for (BgMusicItemWrap item : bgMusicList) {
                        if (item.BgMusicName.equals(bgMuisc.BgMusicName) && item.pathName.equals(bgMuisc.pathName)) {
                            // Removing inside the for-each is followed at once by break, so the
                            // iterator is never advanced again after the change. Picking the same
                            // file twice leaves one entry, moved to the end.
                            bgMusicList.remove(item);
                            break;
                        }
                    }
                    bgMusicList.add(bgMuisc);
                    AppSettings.getInstance().setBgMusicList(bgMusicList);
                    // A newly picked file also becomes the current background music, with no
                    // separate set step.
                    AppSettings.getInstance().setBgMusicPosition(bgMuisc);
                }
                SpeakManager.getInstance().speak("");
                notifyBackToPreviousLevel(BookList.this);
            }
        } else if (requestCode == 9) {
            getCurrentLevel().getCurrentPage().refreshFragment();
        } else if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                transferDialog.proceed();
            }
        } else if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                SpeakManager.getInstance().speak("");
                Cursor cs = BookPreferences.getWritableDb(BookList.this).query("table_books",
                        null, "setid=" + currentBooksetId, null, null, null, "_id DESC");
                // For each book in the set, it removes bookmarks by path and notes and chapters by
                // book id, then deletes the book rows and the set row itself. The files on disk
                // are kept.
                while (cs.moveToNext()) {
                    @SuppressLint("Range") int bid = cs.getInt(cs.getColumnIndex("_id"));
                    @SuppressLint("Range") String path = cs.getString(cs
                            .getColumnIndex("bookpath"));
                    BookPreferences.getWritableDb(BookList.this).delete("table_bookmarks",
                            "bookpath=?", new String[] { path });
                    BookPreferences.getWritableDb(BookList.this).delete("table_notes",
                            "bookid=" + bid, null);
                    BookPreferences.getWritableDb(BookList.this).delete("table_chapters",
                            "bookid=" + bid, null);
                }
                BookPreferences.getWritableDb(BookList.this).delete("table_books",
                        "setid=" + currentBooksetId, null);
                BookPreferences.getWritableDb(BookList.this).delete("table_bookset",
                        "_id=" + currentBooksetId, null);
                SpeakManager.getInstance().speak("");
                notifyBackToPreviousLevel(BookList.this);
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                SpeakManager.getInstance().speak("");
                Cursor cs = BookPreferences.getWritableDb(BookList.this).query("table_books",
                        null, "setid=" + currentBooksetId, null, null, null, "_id DESC");
                while (cs.moveToNext()) {
                    @SuppressLint("Range") int bid = cs.getInt(cs.getColumnIndex("_id"));
                    @SuppressLint("Range") String path = cs.getString(cs
                            .getColumnIndex("bookpath"));
                    // Same as request 10, but each book's file is deleted from disk before its
                    // related rows are removed.
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    BookPreferences.getWritableDb(BookList.this).delete("table_bookmarks",
                            "bookpath=?", new String[] { path });
                    BookPreferences.getWritableDb(BookList.this).delete("table_notes",
                            "bookid=" + bid, null);
                    BookPreferences.getWritableDb(BookList.this).delete("table_chapters",
                            "bookid=" + bid, null);
                }
                BookPreferences.getWritableDb(BookList.this).delete("table_books",
                        "setid=" + currentBooksetId, null);
                BookPreferences.getWritableDb(BookList.this).delete("table_bookset",
                        "_id=" + currentBooksetId, null);
                SpeakManager.getInstance().speak("");
                notifyBackToPreviousLevel(BookList.this);
            }
        } else if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                SpeakManager.getInstance().speak("");
                // Only the book row is deleted. The bookmarks, notes and chapters that request 10
                // clears are left in place.
                BookPreferences.getWritableDb(BookList.this).delete("table_books",
                        "_id=" + selectedBook.bookid, null);
                SpeakManager.getInstance().speak("");
                // booksetBooks still holds the size from before the delete. With more than two
                // books, at least two remain, so it returns one level to the book list. Otherwise
                // it goes back two levels, to the set's operations.
                if (booksetBooks.size() > 2) {
                    notifyBackToPreviousLevel(BookList.this);
                } else {
                    notifyBackToPreviousLevel(BookList.this, 2);
                }
            }
        } else if (requestCode == 13) {
            if (resultCode == RESULT_OK) {
                SpeakManager.getInstance().speak("");
                BookPreferences.getWritableDb(BookList.this).delete("table_books",
                        "_id=" + selectedBook.bookid, null);
                // Same as request 12, plus deleting the book file if it exists.
                File file = new File(selectedBook.bookpath);
                if (file.exists()) {
                    file.delete();
                }
                SpeakManager.getInstance().speak("");
                if (booksetBooks.size() > 2) {
                    notifyBackToPreviousLevel(BookList.this);
                } else {
                    notifyBackToPreviousLevel(BookList.this, 2);
                }
            }
        } else if (requestCode == 14) {
            if (resultCode == RESULT_OK) {
                BookPreferences.deleteBookmark(BookList.this, selectedBookmark.getId());
                SpeakManager.getInstance().speak("");
                Cursor bkCsr = BookPreferences.queryBookmarks(BookList.this);

                int n = bkCsr.getCount();
                bkCsr.close();
                // If bookmarks remain, it returns to the bookmark list. If none remain, it skips
                // two levels, because bookmarksLoader cannot run on an empty table.
                if (n > 0) {
                    notifyBackToPreviousLevel(BookList.this);
                } else {
                    notifyBackToPreviousLevel(BookList.this, 2);
                }
            }
        } else if (requestCode == 15) {
            if (resultCode == RESULT_OK) {
                BookPreferences.clearBookmarks(BookList.this);
                SpeakManager.getInstance().speak("");
                // No bookmarks remain, so it always skips past the bookmark list.
                notifyBackToPreviousLevel(BookList.this, 2);
            }
        } else if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                // The migration screen returns a URI to a backup archive, which configTransfer
                // copies and restores. Any other result goes straight to the uninstall prompt
                // without the success message.
                configTransfer(data.getData());
            } else {
                scheduleTransferPrompt(true);
            }
        }
        // The base class sees every result after the branches above have handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Level 1 is the main menu, where back closes the activity. At deeper levels back speaks and
     * pops one level. Leaving level 2 while in book settings also clears inBookSettings.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentLevel == 1) {
            this.finish();
        } else if (mCurrentLevel == 2 && this.inBookSettings) {
            inBookSettings = false;
            SpeakManager.getInstance().speak("");
            notifyBackToPreviousLevel(BookList.this);
        } else {
            SpeakManager.getInstance().speak("");
            notifyBackToPreviousLevel(BookList.this);
        }
    }

    /**
     * Tests bit 0x0080 (128). For example, 0x0081 returns true and 0x0010 returns false.
     */
    private boolean isFlagSet(int nFlags) {
        if ((nFlags & 0x0080) > 0)
            return true;
        return false;
    }

    /**
     * True only when the named package reports a version code strictly above 4238. The value
     * getVersionCode returns for a package that is not installed decides the result in that case.
     */
    private boolean isPhoneAppNew() {
        String oldPackage = "com.elvator.phoneapp";

        int n = Util2.getVersionCode(mContext, oldPackage);
        if (n > 4238)
            return true;
        else
            return false;
    }

    /**
     * If the named package is installed, its sync activity is launched with action
     * "action.transfer" and a 2000 result is expected. A failure to launch goes straight to the
     * uninstall prompt. If the package is absent, transferDialog is created and started instead.
     */
    private void checkConfigTransfer() {
        String oldPackage = "com.elvator.book";
        if (DeviceInfo2.isPackageInstalled(this, oldPackage)) {
            try {
                Intent intent = new Intent("action.transfer");
                intent.setClassName(oldPackage, "com.elvator.book.syncv1.Syncv1Activity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 2000);

            } catch (Exception e) {
                scheduleTransferPrompt(false);
            }
        } else {
            transferDialog = new SelectableAdapter("", "toolbox", this);
            transferDialog.start();
        }
    }

    private void configTransfer(final Uri data) {
        AsyncTaskDialog.open(this, null, "", new DefaultAsyncTask() {
            @Override
            public Integer doInBackground(AsyncTaskDialog owner) {
                // The archive is always written to bookbackup.zip in the cache directory,
                // replacing any earlier copy.
                File zipFile = new File(BookList.this.mContext.getCacheDir(), "bookbackup.zip");
                boolean success = false;
                try {
                    InputStream is = BookList.this.mContext.getContentResolver().openInputStream(data);
                    FileOutputStream fos = new FileOutputStream(zipFile);

                    byte[] buff = new byte[1024];
                    int count = 0;
                    // Copies in 1 KB chunks until read returns 0 or -1. The file must be fully
                    // flushed and closed before restoreBackup reads it.
                    while ((count = is.read(buff)) > 0) {
                        fos.write(buff, 0, count);
                    }
                    fos.flush();
                    fos.close();
                    is.close();

                    success = BookBackup.restoreBackup(BookList.this, zipFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 200 means the archive was copied and restoreBackup returned true. Any exception
                // or a false result gives -1.
                return success ? 200 : -1;
            }

            @Override
            public boolean onSuccess() {
                scheduleTransferPrompt(true);
                return true;
            }
        });
    }

    /**
     * Cleared by the first scheduleTransferPrompt call, so the uninstall prompt appears at most
     * once per activity instance.
     */
    private boolean canPromptTransfer = true;

    /**
     * The migration-success message is filled in only when data was actually restored. The confirm
     * callback decides whether to start the uninstall.
     */
    private void promptUninstallOldApp(boolean isConfigTransfer) {
        String prompt = "";
        if (isConfigTransfer) {
            prompt = "原星光读书数据已成功迁移至星光工具箱-读书中，为了节省您的存储空间，建议卸载星光读书。";
        }
        ConfirmDialog.open(this, prompt, "", isConfirm -> uninstallOldApp(isConfirm));
    }

    private void uninstallOldApp(boolean isConfirm) {
        if (isConfirm) {
            // Opens the system uninstall screen for that package. It runs only if the user
            // confirmed.
            Uri uri = Uri.parse("package:com.elvator.book");
            startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri));
        }
    }

    // 切换布尔设置并刷新当前列表
    private void toggleSettingAndRefresh(String key, boolean defValue,
            ListTouchFormActivity.ItemListPreparer preparer) {
        // Reads the boolean with its default, saves the opposite, speaks, then rebuilds the list
        // with the given preparer and tells the adapter. For example, a missing key with default
        // true is read as true and saved as false.
        boolean enabled = AppSettings.getInstance().getBoolean(key, defValue);
        AppSettings.getInstance().putBoolean(key, !enabled);
        if (enabled) {
            SpeakManager.getInstance().speak("");
        } else {
            SpeakManager.getInstance().speak("");
        }
        preparer.doSomethingWithItemList();
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Order matters here. Speech is set up before the first level is pushed, because entering a
     * level speaks its prompt. The permission request comes last, and the migration check runs
     * only after storage access is allowed.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        InputDialog.setBackConfirm(false);

        DeviceInfo2.setupActivity(this);

        // serviceBound is a static flag, so device and speech setup run once per process, while
        // the speak service connection is made on every create.
        if (!TtsManager.serviceBound) {
            DeviceInfo2.initDeviceInfo(this);
            DeviceInfo2.initStorage(this);
            SpeakManager.getInstance().init(this);

            TtsManager.serviceBound = true;
        }
        TtsManager.connectSpeakService(this);

        boolean silent = getIntent().getBooleanExtra("launch_silent", false);

        LevelInfo li = new LevelInfo(mainMenuIds, mainMenuClickListener, null, null);
        // With launch_silent, the short prompt is just "." so almost nothing is spoken when
        // entering. The long form is unchanged.
        li.setStrings(silent ? "." : getString(R.string.selectbook_w),
                getString(R.string.selectbook_w) + "，该界面是个列表界面，包括选择书目、本地书架、本地书签、网络书城、网络书签、下载管理、读书设置7个选项,选中并点击，进入相应的模块");

        this.notifyNewLevelEnter(this, li);

        // 初始化小说制作服务
        this.startService(new Intent(this, NovelmakeService.class));

        // 权限检测
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };

        PermissionRequest.with(this).permissions(permissions).request(110, new PermissionCallback() {
            @Override
            public void onAllowed() {
                // 检查是否需要迁移旧版读书数据
                checkConfigTransfer();
            }

            @Override
            public void onRefused(PermissionDenial denial) {
                // A dialog appears only if write storage is refused. Whatever the answer, the
                // activity then finishes, after opening the app's system settings page if the user
                // agreed.
                if (!PermissionRequest.isGranted(BookList.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ConfirmDialog.open(BookList.this,
                            "", "", flag -> {
                                if (flag) {
                                    try {
                                        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                        localIntent.setData(Uri.fromParts("package", BookList.this.getPackageName(), null));
                                        BookList.this.startActivity(localIntent);
                                    } catch (Exception ignored) {
                                    }
                                }
                                BookList.this.finish();
                            });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // unbindService throws IllegalArgumentException when the connection is not bound, and that
        // exception is ignored here so the database still gets closed.
        try {
            unbindService(TtsManager.serviceConnection);
        } catch (Exception e) {

        }
        BookPreferences.closeDatabase();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // resumeAllowed starts as true and is set to false here, and no shown code sets it back.
        // Only a resume before the first pause can reopen the last book.
        resumeAllowed = false;
    }

    private boolean resumeAllowed = true;

    @Override
    protected void onResume() {
        // The result is stored in ifPlayEnterStringOnResume before super.onResume runs, so the
        // base class sees it when it decides whether to speak the entry prompt.
        boolean bookOpened = ReadingSession.checkBookOpened(this);
        ifPlayEnterStringOnResume = bookOpened;
        BookContentRead.sScreenOff = false;

        super.onResume();

        // Reopens the last book only when a book was open, this is the first resume,
        // remember-last-reading is on and a saved path exists. After reopening, the method
        // returns.
        if (bookOpened && resumeAllowed) {
            // 达到允许重开图书阅读的条件
            if (AppSettings.getInstance().isRememberLastReading()) {
                String lastRead = AppSettings.getInstance().getLastReadingPath();
                if (!TextUtils.isEmpty(lastRead)) {
                    BookContentRead.openBookFromLastRead(this, lastRead, true);
                    return;
                }
            }
        }
    }

    /**
     * Runs at most once. The flag is cleared before posting, and the prompt opens 500 ms later on
     * mHandler.
     */
    private void scheduleTransferPrompt(boolean isConfigTransfer) {
        if (!canPromptTransfer) {
            return;
        }
        canPromptTransfer = false;
        // 只提示一次，并延迟弹出
        mHandler.postDelayed(() -> promptUninstallOldApp(isConfigTransfer), 500);
    }
}
