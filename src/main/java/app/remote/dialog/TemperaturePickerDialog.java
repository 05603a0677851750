/*
 * Full-screen dialog for picking a number by scrolling, speaking and showing each new value. With
 * a caller-supplied list of allowed values, the value steps through that list and wraps at both
 * ends. With no list, it moves by one within the setRange bounds and is clamped there. Setters are
 * meant to be called before the dialog is shown, since onCreate displays currentValue, which
 * starts at 5.
 */
package app.remote.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextSwitcher;

import com.elvator.common.SpeakManager;
import com.elvator.remotecontroller.R;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.RCFusion;

public class TemperaturePickerDialog extends FullScreenDialog {

    private final String promptText;
    private int currentValue = 5;
    private int minValue;
    private int maxValue;
    private int[] values;

    private TextSwitcher numberSwitcher;

    public int getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    /**
     * 设置上限和下限
     * @param min 下限
     * @param max 上限
     */
    public void setRange(int min, int max) {
        this.maxValue = max;
        this.minValue = min;
    }

    public void setValues(int[] values) {
        this.values = values;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_dialog_confirm);

        numberSwitcher = findViewById(R.id.title);
        numberSwitcher.setFactory(this);
        numberSwitcher.setText(String.valueOf(currentValue));
        this.compatIceCream(R.id.RelativeLayout);
    }

    public TemperaturePickerDialog(Context context, String promptText) {
        super(context);
        this.promptText = promptText;
    }

    @Override
    public void onScrollDown(int velocityY) {
        if (!RCFusion.isEmpty(values)) {
            // step to the previous allowed value, wrapping around
            for (int i = 0; i < values.length; i++) {
                if (values[i] == currentValue) {
                    // Adding values.length before subtracting keeps the index non-negative: with
                    // values {16,18,20} and currentValue 16, i is 0 and (0+3-1)%3 gives 2, so the
                    // value becomes 20. If currentValue is not in the list, it stays unchanged.
                    currentValue = values[(i + values.length - 1) % values.length];
                    break;
                }
            }
        } else {
            // Without a list the value drops by one and stops at minValue; both bounds are 0 until
            // setRange is called.
            if (--currentValue < minValue)
                currentValue = minValue;
        }
        SpeakManager.getInstance().speakDefault(String.valueOf(currentValue));
        numberSwitcher.setText(String.valueOf(currentValue));
    }

    @Override
    public void onScrollUp(int velocityY) {
        if (!RCFusion.isEmpty(values)) {
            // step to the next allowed value, wrapping around
            for (int i = 0; i < values.length; i++) {
                if (values[i] == currentValue) {
                    currentValue = values[(i + 1) % values.length];
                    break;
                }
            }
        } else {
            // For example, with range 16..30 and value 30, the increment gives 31, which is set
            // back to 30.
            if (++currentValue > maxValue)
                currentValue = maxValue;
        }
        SpeakManager.getInstance().speakDefault(String.valueOf(currentValue));
        numberSwitcher.setText(String.valueOf(currentValue));
    }

    @Override
    public String optHelpText() {
        return "上下选择 ,左滑返回,右滑确认";
    }

    @Override
    public String optPromptText() {
        return promptText;
    }
}
