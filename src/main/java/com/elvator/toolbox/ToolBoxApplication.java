package com.elvator.toolbox;

import com.elvator.automationtools.AutomationApplication;
import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeechManager;
import com.elvator.music.MusicSettings;
import com.elvator.news.NewsServiceHelper;
import com.elvator.stock.DMStockApplication;

import app.audio.ContextProvider;
import app.crash.AppInitializer;

/**
 * The suite's Application: makes once, at the process start, the init calls that the apps read;
 * it runs the automation tasks (AutomationApplication).
 */
public class ToolBoxApplication extends AutomationApplication {
    public static ToolBoxApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppInitializer.init(this);
        Config.setConfigFilePath(getFilesDir().getAbsolutePath() + "/config.data");
        DeviceInfo2.init(this);
        ContextProvider.setContext(this);
        SpeechManager.getInstance().init(this);
        NewsServiceHelper.getInstance().init(this);
        MusicSettings.getInstance().init(this);
        DMStockApplication.getInstance().init(this);
        com.elvator.book.AppSettings.getInstance().init(this);
    }
}
