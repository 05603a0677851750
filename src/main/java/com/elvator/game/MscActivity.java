/*
 * Runs one voice input with the HWRasr recognizer and sends the recognized text through
 * GameController.sendCreateRoom for the current table and seat. onCreate speaks a usage hint the
 * first time only. startRecognitionIfAllowed then resets speech output, calls
 * GameController.onExit, plays a prompt sound and starts a fresh HWRasr once RECORD_AUDIO is
 * granted. rasrListener appends each result fragment to resultText; on completion it sends the
 * text, or says nothing was heard, and closes. Gestures on the layout cancel (swipe left), end
 * speech (tap the upper half) or restart with empty text (tap the lower half). onDestroy releases
 * the recognizer and calls onSessionLost.
 */
package com.elvator.game;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.game.GameConnection;
import app.game.GameController;

import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;
import com.huawei.rasr.HWRasr;
import com.huawei.rasr.RasrListener;
import com.huawei.rasr.bean.RasrResponse;

public class MscActivity extends TouchFormActivity {

    private Toast toast;
    private HWRasr rasr;
    /**
     * Static, so it is shared by all instances; it is set false in onCreate and true in onDestroy,
     * and it stops a delayed speakThen callback from starting recognition after the screen is
     * gone.
     */
    private static boolean destroyed;
    /**
     * True from a start until a tap handles it; taps while false are ignored, so one session
     * cannot be ended or restarted twice.
     */
    private boolean listening = false;
    /**
     * Recognized fragments are appended here and cleared in onCreate and when speaking restarts.
     */
    private StringBuilder resultText = new StringBuilder();

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED and sends no text.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a GameController there is nowhere to send the result, so the screen closes at
        // once.
        if (GameController.getInstance() == null) {
            finish();
            return;
        }
        resultText.delete(0, resultText.length());
        setContentView(R.layout.activity_msc);
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        destroyed = false;
        // The flag defaults to true, so the hint plays only on first use; it is cleared and saved
        // before the hint is spoken.
        if (Config.getInstance().GBool("FIRST_USE_MSC", true)) {
            Config.getInstance().PBool("FIRST_USE_MSC", false);
            Config.getInstance().saveToFile();
            String text = "语音输入界面，左滑取消语音输入，点击上半屏结束说话，点击下半屏重新开始说话。请听到提示音后开始讲话[p1000]";
            showToast(text);
            // Recognition starts only after the hint has finished speaking, so the two do not
            // overlap.
            GameConnection.getInstance().speakThen(text, new Runnable() {
                @Override
                public void run() {
                    startRecognitionIfAllowed();
                }
            });
        } else {
            startRecognitionIfAllowed();
        }

        findViewById(R.id.msclayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case android.view.MotionEvent.ACTION_POINTER_2_UP:
                        addForGesture(event, false);
                        break;
                    case android.view.MotionEvent.ACTION_MOVE:
                        addForGesture(event, false);
                        break;
                    case android.view.MotionEvent.ACTION_POINTER_2_DOWN:
                        addForGesture(event, false);
                        break;
                    case android.view.MotionEvent.ACTION_POINTER_UP:
                        // When a second pointer lifts, the last point of each track is dropped
                        // (keeping at least one) before the lifting point is added.
                        if (points.size() > 1) {
                            points.remove(points.size() - 1);
                        }
                        if (point2s.size() > 1) {
                            point2s.remove(point2s.size() - 1);
                        }
                        addForGesture(event, true);
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                        addForGesture(event, true);
                        // Both point tracks collected since ACTION_DOWN are classified; only codes
                        // 258 and 261 act, and other results are ignored.
                        int gest = DeviceInfo2.recognizeGesture(
                                points, point2s);
                        switch (gest) {
                            // swipe left: cancel voice input
                            case 258:
                                GameConnection.getInstance().speakMessage("取消,返回");
                                setResult(RESULT_CANCELED);
                                finish();
                                break;
                            // tap: upper half ends speech, lower half restarts
                            case 261:
                                if (rasr != null && listening) {
                                    listening = false;
                                    // The upper half is y at or below half the display height; on
                                    // a 2000-pixel display, a tap at y 1000 ends speech and one at
                                    // y 1001 restarts.
                                    if (event.getY() <= getResources().getDisplayMetrics().heightPixels / 2) {
                                        rasr.endSpeech();
                                        showToast("结束说话");
                                    } else {
                                        showToast("请听到提示音后开始重新讲话");
                                        // The running session is cancelled at once, but the old
                                        // text is cleared only after the spoken cue, just before
                                        // the new session starts.
                                        rasr.cancel();
                                        GameConnection.getInstance().speakThen("重新开始", new Runnable() {
                                            @Override
                                            public void run() {
                                                resultText.delete(0, resultText.length());
                                                startRecognitionIfAllowed();
                                            }
                                        });
                                    }
                                }
                                break;
                        }
                        break;
                    case android.view.MotionEvent.ACTION_DOWN:
                        MscActivity.this.prepareForGesture(event);
                        break;
                }
                // Returning true for every event keeps the whole gesture coming to this listener.
                return true;
            }
        });
    }

    private void showToast(String text) {
        // Null or empty text is skipped, so no blank toast appears.
        if (!TextUtils.isEmpty(text)) {
            toast.setText(text);
            toast.show();
        }
    }

    private void startRecognitionIfAllowed() {
        // Guards against a delayed callback starting a session after onDestroy.
        if (destroyed) return;
        SpeakManager.getInstance().resetService();
        GameController.getInstance().onExit();
        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_SPEAK_PROMPT, false);
        startRecognition();
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int INPUT_HINT_SERVICE_CODE = 100;
    private static final String permission = android.Manifest.permission.RECORD_AUDIO;

    private void startRecognition() {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            GameConnection.getInstance().speakSync("请允许云帆游戏大厅“录音”权限后再试！");
            // Without the permission, starting waits for onRequestPermissionsResult, which retries
            // through startRecognitionIfAllowed or closes the screen.
            ActivityCompat.requestPermissions(this, new String[]{permission}, INPUT_HINT_SERVICE_CODE);
            return;
        }
        // A recognizer left from an earlier start, such as a restart tap, is released before a new
        // one is made, so only one session runs.
        if (rasr != null) {
            rasr.release();
        }
        rasr = new HWRasr(this);
        rasr.start(rasrListener);
        listening = true;
    }

    @Override
    protected void onStop() {
        toast.cancel();
        // Stopping cancels the live session; the recognizer is released later, in startRecognition
        // or onDestroy.
        if (rasr != null) {
            rasr.cancel();
        }
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for this request code restarts recognition; a denial or any other code
        // speaks the permission message and closes.
        if (requestCode == INPUT_HINT_SERVICE_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecognitionIfAllowed();
            return;
        }
        GameConnection.getInstance().speakForce("请允许云帆游戏大厅“录音”权限后再试！");
        finish();
    }

    @Override
    public void onDestroy() {
        if (rasr != null) {
            rasr.release();
        }
        destroyed = true;
        if (GameController.getInstance() != null) {
            // The controller is told the session is lost whenever this screen is destroyed, after
            // the onExit call made when recognition started.
            GameController.getInstance().onSessionLost();
        }
        super.onDestroy();
    }

    private final RasrListener rasrListener = new RasrListener() {
        @Override
        public void onResult(RasrResponse responseData) {
            String content = responseData.getContent();
            if (!TextUtils.isEmpty(content)) {
                // Fragments are joined without separators, so "abc" then "def" gives "abcdef".
                resultText.append(content);
            }
        }

        @Override
        public void onError(RasrResponse responseData) {
            // The error code and message are spoken together, and the screen closes without
            // sending anything.
            GameConnection.getInstance().speakTip(
                    responseData.getError_code() + "，" + responseData.getError_msg());
            finish();
        }

        @Override
        public void onSpeechEnd() {
            // When the recognizer reports the end of speech, endSpeech is requested so that it
            // moves on to onComplete.
            if (rasr != null) {
                rasr.endSpeech();
            }
        }

        @Override
        public void onComplete() {
            // Only non-empty text is sent, using the current room's table and seat numbers; either
            // way the screen then closes.
            if (resultText.length() > 0) {
                GameController.getInstance().sendCreateRoom(
                        GameConnection.getInstance().getCurrentRoom().getTableNum(),
                        GameConnection.getInstance().getCurrentRoom().getSeatNum(),
                        resultText.toString()
                );
            } else {
                GameConnection.getInstance().speakTip("您没有说话哦");
            }
            finish();
        }
    };
}
