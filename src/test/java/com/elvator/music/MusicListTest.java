package com.elvator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.elvator.common.BaseItem2;
import com.elvator.phoneapp.SpeechStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicListTest.Player.class)
public class MusicListTest {
    /** The host's media player: Robolectric's, with the playback speed the device keeps. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    private Application app;
    private MusicList activity;
    private ServiceController<MusicPlayService> service;
    private File storage;
    private int delivered;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SpeechStandIn.install();
        Robolectric.setupContentProvider(host.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        storage = Environment.getExternalStorageDirectory();
    }

    private File song(String path, int millis) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        activity = Robolectric.buildActivity(MusicList.class).setup().get();
        idle();
    }

    private int indexOf(String title) {
        List<BaseItem2> items = activity.getListItems();
        for (int i = 0; i < items.size(); i++) {
            Object t = items.get(i).getCommonTitle();
            if (t != null && t.toString().startsWith(title)) return i;
        }
        throw new AssertionError(title + " not in " + titles());
    }

    private String titles() {
        StringBuilder sb = new StringBuilder();
        for (BaseItem2 item : activity.getListItems()) sb.append(item.getCommonTitle()).append('|');
        return sb.toString();
    }

    private void open(String title) {
        int i = indexOf(title);
        activity.getListView().performItemClick(null, i, i);
        idle();
        runServices();
    }

    /** Delivers the intents started for the play service to its one instance, as the system does. */
    private void runServices() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (; delivered < started.size(); delivered++) {
            Intent intent = started.get(delivered);
            if (intent.getComponent() == null || !MusicPlayService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(MusicPlayService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    @Test
    public void smoke() throws Exception {
        song("Music/a.mp3", 60000);
        song("Music/b.mp3", 90000);
        start();
        System.out.println(titles());
        open("全部歌曲");
        System.out.println(titles());
        open("a.mp3");
        System.out.println(SpeechStandIn.spoken());
        assertTrue(MusicSessionManager.getInstance().getPlayerControl().isPlaying());
    }
}
