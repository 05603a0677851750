/*
 * Plays test keys for each candidate controller in turn so the user can hear which one the
 * appliance reacts to, then lets them pick one by hand. After the prompt, a delayed handler
 * message starts matchRunnable on a worker thread; it walks the list calling sendTestKeys, which
 * posts index messages back to the handler to refresh the title. A double tap or an up/down key
 * sets manualSelectRequested, which the worker notices between key sends and turns into manual
 * mode. In manual mode flings step through the list and resend keys, a tap reads the entry aloud
 * and a right fling confirms.
 */
package app.remote.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextSwitcher;

import com.elvator.common.SpeechManager;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.air.AirCondition;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;
import com.elvator.voice.VoiceRaid;

import java.util.List;

public class AutoMatchDialog extends FullScreenDialog implements GestureDetector.OnDoubleTapListener {
    private final List<Controller> controllers;
    private TextSwitcher switcher;
    /**
     * Set from the UI thread and polled by the worker between key sends; cleared again once manual
     * mode begins.
     */
    private volatile boolean manualSelectRequested = false;
    /**
     * Nothing in this class clears it once it is set, so after a left fling, a dismissal or a
     * message handled while hidden the worker stops at its next check.
     */
    private volatile boolean cancelled = false;
    private volatile boolean manualMode = false;
    /**
     * -1 until matching starts; after a run through the whole list with no pick it equals
     * controllers.size(), which onOkText treats as no selection.
     */
    private volatile int currentIndex = -1;

    Runnable matchRunnable = new Runnable() {
        @Override
        public void run() {
            VoiceRaid raid = VoiceRaid.getInstance();
            currentIndex = 0;
            // Stops early only when sendTestKeys returns true, which happens on a cancel or manual
            // request; an unplugged device just moves on to the next entry.
            while (currentIndex < controllers.size()) {
                Controller controller = controllers.get(currentIndex);
                if (manualSelectRequested || sendTestKeys(controller)) {
                    break;
                }
                currentIndex++;
            }
            // Reached with no manual request when the list is exhausted or the run was cancelled;
            // both end the dialog as a cancel after a two-second pause.
            if (!manualSelectRequested) {
                raid.switchRoute(true);
                SystemClock.sleep(2000);
                onFlingLeft();
            } else if (!cancelled) {
                raid.switchRoute(true);
                SpeechManager.getInstance().speakDefault("进入手动选取模式," +
                        "上划前一遥控器,下划后一遥控器,"
                        + "双击屏幕重新发送识别码,单击屏幕朗读当前的遥控器," +
                        "左划取消适配,右划确认下载");
                // The request must be cleared before manual mode, because while it is set
                // sendTestKeys stops after the first key.
                manualSelectRequested = false;
                manualMode = true;
            }
        }
    };
    // Returns true when matching should stop on this controller
    private boolean sendTestKeys(Controller controller) {
        Log.d("===发送测试数据===" + controller.getModel());
        if (cancelled) {
            return true;
        }
        // Posts what=1 with the index so the handler updates the title on the UI thread; in manual
        // mode this method runs on the caller's thread, which for gestures is the UI thread.
        handler.obtainMessage(1, currentIndex, currentIndex).sendToTarget();
        VoiceRaid raid = VoiceRaid.getInstance();
        // A missing device returns false, so the auto loop moves on rather than stopping.
        if (!raid.isEarphoneConnected()) {
            return false;
        }

        int count;

        if (controller.isAirContidition()) {
            // Each round sends power on and then power off, so mode 0 gives 2 rounds and 4 sends,
            // and mode 1 gives 4 rounds and 8 sends.
            count = (RCFusion.mode + 1) * 2;
            for (int i = 0; i < count; i++) {
                AirCondition adc = controller.getAirInstance();
                adc.setPower(true);
                controller.sendMatchedKey();
                if (manualSelectRequested || cancelled) {
                    return true;
                }
                adc.setPower(false);
                controller.sendMatchedKey();
                if (manualSelectRequested || cancelled) {
                    return true;
                }
                if (!raid.isEarphoneConnected()) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                controller.sendMatchedKey();
                if (manualSelectRequested || cancelled) {
                    return true;
                }
                if (!raid.isEarphoneConnected()) {
                    return false;
                }
            }
        }
        // With a nonzero mode there is an 800 ms pause after the keys, during which a cancel or
        // manual request still stops on this controller.
        if (RCFusion.mode > 0) {
            SystemClock.sleep(800);
            if (manualSelectRequested || cancelled) {
                return true;
            }
        }
        return false;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message arriving after the dialog is hidden cancels the worker instead of touching
            // the views.
            if (!isShowing()) {
                Log.d("cancelMode");
                cancelled = true;
                return;
            } else if (msg.what == 1) {
                Controller data = controllers.get(msg.arg1);
                switcher.setText(data.getModel() + "\n当前第" + (msg.arg1 + 1) + "项,一共" + controllers.size() + "项");
            } else {
                VoiceRaid raid = VoiceRaid.getInstance();
                if (!raid.isEarphoneConnected()) {
                    SpeechManager.getInstance().speakDefault("没有检测到红外设备,请插入红外设备");
                } else if (isShowing()) {
                    new Thread(matchRunnable).start();
                } else {
                    return;
                }
            }
        }
    };

    @Override
    public String onCanelText() {
        return "自动匹配结束";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_dialog_confirm);
        optTextViewText();
        this.switcher = findViewById(R.id.title);
        compatIceCream(R.id.RelativeLayout);
        this.mGestureDetector.setOnDoubleTapListener(this);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal stops the worker and switches the route back.
                synchronized (AutoMatchDialog.this) {
                    Log.d("===KooAutoMatchDialog 结束===");
                    AutoMatchDialog.this.cancelled = true;
                    VoiceRaid.getInstance().switchRoute(true);
                }
            }
        });
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // In auto mode a double tap only raises the request and leaves it to the worker; in manual
        // mode it resends the current controller's keys.
        if (!this.manualMode) {
            manualSelectRequested = true;
        } else if (this.currentIndex >= 0 && this.currentIndex < this.controllers.size()) {
            sendTestKeys(this.controllers.get(this.currentIndex));
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public void onFlingDown() {
        VoiceRaid raid = VoiceRaid.getInstance();
        if (this.manualMode) {
            // Stops at the last entry and speaks a notice instead of wrapping around.
            if (this.currentIndex < this.controllers.size() - 1) {
                int i = this.currentIndex + 1;
                this.currentIndex = i;
                sendTestKeys(this.controllers.get(i));
                return;
            }
            raid.switchRoute(true);
            SpeechManager.getInstance().speakDefault("已经是最后一条");
        }
    }

    @Override
    public void onFlingLeft() {
        // Set before the base handling so the worker stops sending.
        this.cancelled = true;
        super.onFlingLeft();
    }

    @Override
    public void onFlingRight() {
        // Only manual mode confirms; in auto mode a right fling takes the base left-fling path,
        // which skips the cancelled flag set by this class's onFlingLeft.
        if (this.manualMode) {
            super.onFlingRight();
        } else {
            super.onFlingLeft();
        }
    }

    @Override
    public void onFlingUp() {
        VoiceRaid raid = VoiceRaid.getInstance();
        if (this.manualMode) {
            // Stops at the first entry and speaks a notice instead of wrapping around.
            if (this.currentIndex > 0) {
                int i = this.currentIndex - 1;
                this.currentIndex = i;
                sendTestKeys(this.controllers.get(i));
                return;
            }
            raid.switchRoute(true);
            SpeechManager.getInstance().speakDefault("已经是第一条");
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In auto mode either key requests manual mode.
        switch (event.getKeyCode()) {
            // In manual mode the up and down keys act like the matching flings; both keys are
            // consumed in either mode.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!this.manualMode) {
                    this.manualSelectRequested = true;
                } else {
                    onFlingUp();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!this.manualMode) {
                    this.manualSelectRequested = true;
                } else {
                    onFlingDown();
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public String onOkText() {
        // Example: with three controllers an exhausted run leaves the index at 3, so the cancel
        // text is returned.
        if (this.currentIndex < 0 || this.currentIndex >= this.controllers.size()) {
            return onCanelText();
        }
        return "准备下载" + this.controllers.get(this.currentIndex).getModel();
    }

    @Override
    public void onPromptDone() {
        // The 100 ms delayed what=0 message is what the handler turns into the matching thread.
        this.handler.sendEmptyMessageDelayed(0, 100);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (this.manualMode && this.currentIndex >= 0 && this.currentIndex < this.controllers.size()) {
            VoiceRaid.getInstance().switchRoute(true);
            Controller data = this.controllers.get(this.currentIndex);
            SpeechManager.getInstance().speakDefault("[n1]" + data.getModel() + "\n[n2]当前第" + (this.currentIndex + 1) + "项,一共" + this.controllers.size() + "项");
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return super.onSingleTapUp(e);
    }

    @Override
    public String optHelpText() {
        return optPromptText();
    }

    @Override
    public boolean optPromptCancelable() {
        return false;
    }

    @Override
    public String optPromptText() {
        return "即将开始自动匹配您的家电,请将遥控器对准您的家电,听到家电响应后,双击停止自动适配 进入手动选取模式.";
    }

    public AutoMatchDialog(Context context, List<Controller> controllers) {
        super(context);
        this.controllers = controllers;
        // Keeps the screen on through a long matching run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setCancelable(false) keeps the back key from dismissing the dialog.
        setCancelable(false);
    }
}
