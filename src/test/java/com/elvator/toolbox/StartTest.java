package com.elvator.toolbox;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvator.phoneapp.SpeechStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.book.BookServer;
import standin.cloud.CloudServer;
import standin.download.DownloadServer;
import standin.game.GameServer;
import standin.music.MusicServer;
import standin.net.NetCheckServer;
import standin.news.NewsServer;
import standin.rasr.SisServer;
import standin.remote.MarketServer;
import standin.stock.MarketDataServer;
import standin.translate.TranslateServer;

/**
 * The start command (see README): the host's part under Robolectric. Starts the stand-in servers
 * the sub-apps reach, registers the speech-service stand-in, grants the app's permissions, brings
 * the activity named by -Dstart (the Launcher without it) up to resumed through the manifest, and
 * prints what it speaks and shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final List<AutoCloseable> stops = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startServers();
        SpeechStandIn.install();
        // the host's part: the user grants what the app asks for, the device's media index is there
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(self.requestedPermissions);
        Robolectric.setupContentProvider(host.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(host.ContactsStandIn.class, android.provider.ContactsContract.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, the speech service connects after the screen's onCreate
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false);
        String name = System.getProperty("start", Launcher.class.getName());
        ComponentName component = new ComponentName(app, name);
        app.getPackageManager().getActivityInfo(component, 0); // declared in the manifest
        Intent intent = new Intent().setComponent(component);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the first screen settles
        List<String> spoken = SpeechStandIn.spoken();
        List<String> shown = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), shown);
        System.out.println("== " + name);
        System.out.println("speaks: " + spoken);
        System.out.println("shows: " + shown);
        assertFalse(spoken.isEmpty());
    }

    /**
     * The stand-ins, as the tests start them, each at its hosts' address (stubs/hosts). A port that
     * something else already holds is left out, and said so.
     */
    private void startServers() throws Exception {
        File store = Files.createTempDirectory("standin").toFile();
        serve("cloud :8080", () -> new CloudServer(8080, new File("stubs/standin/cloud/users.json"), new File(store, "cloud")).start()::stop);
        serve("news :80 :8080 :3199", () -> new NewsServer(new File("stubs/standin/news/news.json")).start(80, 8080, 3199)::stop);
        property("dmlive.address", "life.example:8080");
        property("news.sina.base", "http://interface.sina.cn/");
        serve("stock", () -> {
            MarketDataServer stock = MarketDataServer.start();
            property("stock.api.base", stock.baseUrl());
            return stock::stop;
        });
        serve("remote market", () -> {
            MarketServer market = new MarketServer(0, new File("stubs/standin/remote/market.json"), new File(store, "market")).start();
            property("remote.market", market.address());
            return market::stop;
        });
        serve("music :8080", () -> new MusicServer(8080, new File("stubs/standin/music/music.json")).start()::stop);
        serve("book :80 :8080", () -> new BookServer(new File("stubs/standin/book/books.json")).start(80, 8080)::stop);
        property("book.23wxc.base", "http://www.23wxc.com/");
        serve("game :9330 :8080", () -> new GameServer(new File("stubs/standin/game/game.json")).start(9330, 8080)::stop);
        serve("translate :80", () -> new TranslateServer(80, new File("stubs/standin/translate/dict.txt")).start()::stop);
        property("huawei.cloud.plain", "true");
        serve("speech recognition :80", () -> new SisServer(80).start()::stop);
        serve("download", () -> {
            DownloadServer download = new DownloadServer(0, new File("stubs/standin/download/apk")).start();
            property("elvator.download.server", download.address());
            return download::stop;
        });
        serve("network check :80", () -> new NetCheckServer().start()::stop);
        property("net.check.url", "http://www.baidu.com/");
    }

    /** Runs one start; what it returns (if anything) is closed at the end. */
    private void serve(String what, Callable<AutoCloseable> start) {
        try {
            AutoCloseable server = start.call();
            if (server != null) {
                stops.add(server);
            }
        } catch (Exception e) {
            System.out.println("not started: " + what + " (" + e + ")");
        }
    }

    /** A setting that points the code at a stand-in; cleared at the end. */
    private void property(String name, String value) {
        System.setProperty(name, value);
        stops.add(() -> System.clearProperty(name));
    }

    @After
    public void stopServers() throws Exception {
        for (AutoCloseable stop : stops) {
            stop.close();
        }
    }

    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
