/*
 * Full-screen dialog that, on a tap, drives an air-conditioner controller through a short
 * temperature up/down cycle on a background thread. onCreate configures the shared Controller
 * before any tap. onSingleTapUp checks the earphone through VoiceRaid and either speaks a prompt
 * or starts the test. The running flag stops another tap from launching a second thread until the
 * first finishes.
 */
package app.remote.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;

import com.elvator.common.SpeakManager;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.KeyFunction;
import com.elvator.support.FullScreenDialog;
import com.elvator.voice.VoiceRaid;

public class AirConditionerTestDialog extends FullScreenDialog {

	Controller airController = new Controller();
	
	/**
	 * Set under the method lock and cleared by the worker thread; volatile so the UI thread's
	 * check in onSingleTapUp sees the worker's reset.
	 */
	private volatile boolean running = false;
	
	/**
	 * 
	 * @param context the input context
	 */
	public AirConditionerTestDialog(Context context) {
		super(context);
	}

    private synchronized void runTemperatureTest() {
    	if (running) return;
    	running = true;
    	new Thread(new Runnable() {
			@Override
			public void run() {
				// At most three up-then-down pairs, six sends in all. Each half checks isShowing,
				// so closing the dialog ends the loop early; the voice route is then switched and
				// running cleared either way.
				for (int i = 0; i < 3; i++) {
					airController.getAirState(KeyFunction.temp_up);
					airController.sendAirCondition(null, true);
					if (!AirConditionerTestDialog.this.isShowing())
						break;

					airController.getAirState(KeyFunction.temp_down);
					airController.sendAirCondition(null, true);
					if (!AirConditionerTestDialog.this.isShowing())
						break;
				}
				VoiceRaid.getInstance().switchRoute(true);
				running = false;
			}
    	}).start();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_dialog_confirm);
        this.optTextViewText();
        this.compatIceCream(R.id.RelativeLayout);
        airController.setAir(true);
        airController.setTypeCode(381);
    }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
      if(running) return false;

      VoiceRaid VR = VoiceRaid.getInstance();
      SpeakManager sm = SpeakManager.getInstance();

      if (!VR.isEarphoneConnected()) {
			String strRequestRemteOut = this.getContext().getString(R.string.request_remoter_out);
	        sm.speakDefault(strRequestRemteOut);
        } else {
        	runTemperatureTest();
		}
		return false;
	}
	
	@Override
	public String optHelpText() {
		return this.optPromptText();
	}

	@Override
	public String optPromptText() {
		return this.getContext().getString(R.string.request_remoter_test);
	}
	
	

}
