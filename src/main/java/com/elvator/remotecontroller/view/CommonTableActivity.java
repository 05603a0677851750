/*
 * Base activity that sets the app context and settings, enables accessibility speech, inflates the
 * layout and keeps its ControllerView for subclasses. Unless TTS is forbidden, it binds the speak
 * service and unbinds it in onDestroy under the same check, keeping bind and unbind paired. The
 * connection callbacks store the binder interface in a static field and pass it, or null after a
 * disconnect, to SpeechManager. makeView supplies 36-size TextViews for any ViewSwitcher that uses
 * this activity as its factory.
 */
package com.elvator.remotecontroller.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import ipc.callback.SpeakService;

import com.elvator.common.AppContextHolder;
import com.elvator.common.SpeechManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.remotecontroller.R;
import com.elvator.support.RCFusion;

public class CommonTableActivity extends TouchFormActivity implements ViewSwitcher.ViewFactory {
    protected ControllerView controllerView;
    /**
     * Static, so every instance shares it and the most recent connection or disconnect overwrites
     * it.
     */
    public static SpeakService service;
    // 建立与朗读服务间的联接
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = SpeakService.Stub.asInterface(binder);
            SpeechManager.getInstance().initialize(service, CommonTableActivity.this, connection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            // Re-initializing with null tells SpeechManager the service is gone instead of leaving
            // it holding a dead binder.
            SpeechManager.getInstance().initialize(service, CommonTableActivity.this, connection);
        }
    };

    @Override
    public View makeView() {
        TextView t = new TextView(this);
        t.setTextSize(36);
        return t;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContextHolder.setContext(this);
        AppContextHolder.applySettings(this);
        SpeechManager.getInstance().initAccessibility(this);
        setContentView(R.layout.layout);
        // Exposed to subclasses, which fill it with elements and listeners after this onCreate
        // returns.
        controllerView = findViewById(R.id.layout);
        if (!RCFusion.forbiddenTTS()) {
            SpeechManager.getInstance().bindSpeakService(this, connection);
        }
    }

    @Override
    protected void onDestroy() {
        if (!RCFusion.forbiddenTTS()) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
