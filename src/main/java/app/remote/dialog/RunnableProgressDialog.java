/*
 * Runs a Runnable on a background AsyncTask behind a non-cancelable progress dialog, then speaks
 * the outcome and dismisses itself. When run() returns, the task reports true, so runTask ends
 * with the success message.
 */
package app.remote.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.elvator.common.SpeechManager;

public class RunnableProgressDialog extends ProgressDialog {

    private final String successMessage;
    private final String failureMessage;
    private final String message;

    public RunnableProgressDialog(Context context, String message,
                                  String successMessage, String failureMessage) {
        super(context);
        setTitle("正在执行");
        setMessage(message);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        this.message = message;
        this.successMessage = successMessage;
        this.failureMessage = failureMessage;
    }

    /**
     * A null message skips the speech; the dialog is dismissed either way.
     */
    public void finishWithResult(boolean result) {
        if (result) {
            if (successMessage != null) {
                SpeechManager.getInstance().speakDefault(successMessage);
            }
        } else if (failureMessage != null) {
            SpeechManager.getInstance().speakDefault(failureMessage);
        }
        super.dismiss();
    }

    public void runTask(Runnable task) {
        // The task starts before show(); when it completes, onPostExecute calls finishWithResult
        // on the UI thread.
        new RunnableTask(task).execute(new String[0]);
        show();
    }

    // Any touch while running repeats the running message
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Repeating depends on successMessage being non-null, not on the running message.
        if (successMessage != null) {
            SpeechManager.getInstance().speakDefault(message);
        }
        return super.dispatchTouchEvent(event);
    }

    public class RunnableTask extends AsyncTask<String, Integer, Boolean> {
        private final Runnable runnable;

        public RunnableTask(Runnable task) {
            this.runnable = task;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The result is true whenever run() returns, whatever the runnable did.
            runnable.run();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishWithResult(result);
        }
    }
}
