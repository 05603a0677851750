/*
 * Application that, in onCreate, builds a dim-screen wake lock and starts a single "TaskWorker"
 * thread. runTasks posts a task list to that worker, where executeTasks reorders and runs the
 * tasks one at a time and then passes the same list and consumer to TaskHandler as message 1100.
 * TaskHandler, exposed through getMessageHandler, also takes download messages: 1000 stores a
 * DownloadInfo, and a later 1 (verify and install) or 3 (error) uses it up, while 2 speaks
 * progress. Loop results reach the running task through currentTask. runTasks needs onCreate to
 * have run first.
 */
package com.elvator.automationtools;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;

import app.task.TaskListConsumer;
import apk.parse.ApkFile;
import apk.FileHasher;
import com.elvator.common.AppContextHolder;
import com.elvator.common.FinishCallback;
import com.elvator.common.SpeechManager;
import com.elvator.common.WeakHandler;
import com.elvator.tools.tasks.Conditions;
import com.elvator.tools.tasks.DownloadInfo;
import com.elvator.tools.tasks.IndependentTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutomationApplication extends Application {

    private Handler handler;
    /**
     * Written on the worker for each task and read from TaskHandler callbacks; readers copy it
     * into a local first, so it cannot turn null between the check and the call.
     */
    private volatile IndependentTask currentTask = null;
    /**
     * Created during construction, unlike handler and wakeLock, which stay null until onCreate.
     */
    private final TaskHandler messageHandler = new TaskHandler(this);

    private PowerManager.WakeLock wakeLock;

    private static final class TaskHandler extends WeakHandler<AutomationApplication> {
        /**
         * Held from a 1000 message until a 1 or 3 uses it and clears it; a second 1000 before that
         * overwrites the first.
         */
        private DownloadInfo pendingInfo = null;
        public TaskHandler(AutomationApplication owner) {
            super(owner);
        }
        @Override
        protected void handleMessage(Message msg, AutomationApplication application) {
            switch (msg.what) {
                case 1:
                    // verifyDownload skips null, so a 1 with no earlier 1000 does nothing.
                    application.verifyDownload(pendingInfo);
                    pendingInfo = null;
                    break;
                case 2:
                    application.showMessage("已下载百分之" + msg.arg1, null);
                    break;
                case 3:
                    application.handleDownloadError(pendingInfo);
                    pendingInfo = null;
                    break;
                case 1000:
                    pendingInfo = (DownloadInfo) msg.obj;
                    break;
                case 1100:
                    Object[] result = (Object[]) msg.obj;
                    // The array built by runTasks, forwarded unchanged by the worker: element 0 is
                    // the task list, element 1 is the consumer.
                    List<IndependentTask> tasks = (List<IndependentTask>) result[0];
                    TaskListConsumer c = (TaskListConsumer) result[1];
                    c.accept(tasks);
                    break;
                case 1200:
                    application.checkLoopState();
                    break;
            }
        }
    }

    private void checkLoopState() {
        IndependentTask task = currentTask;
        if (task != null) {
            int loopId = task.getLoopId();
            switch (loopId) {
                case 1:
                case 2:
                    // Polls once a second until condition 2 holds. For example, with loop 1
                    // running and the condition false, 1200 is posted again after 1000 ms; once it
                    // is true, the loop gets -1.
                    if (!Conditions.ifByID(this, 2)) {
                        messageHandler.sendEmptyMessageDelayed(1200, 1000);
                    } else {
                        signalLoopComplete(loopId, -1);
                    }
                    break;
            }
        }
    }

    private void handleDownloadError(DownloadInfo info) {
        showMessage("网络连接失败，请检查网络后再试！", null);
        if (info != null) {
            // Reports 0, the same result a failed verification gives, so the loop is not left
            // waiting.
            signalLoopComplete(info.mLoopId, 0);
        }
    }

    /**
     * Verifies the downloaded file and installs it if it matches the download info.
     *
     * @param info Download info.
     */
    private void verifyDownload(DownloadInfo info) {
        if (info != null) {
            String downDir = Conditions.getDownloadDir(this);
            String filePath = downDir + info.mDownloadFileName;
            ApkFile file = ApkFile.create(this, filePath);
            String pkgName = file.getPackageName();
            String fileMD5 = FileHasher.hashFile(filePath);
            long fileSize = file.getLength();
            // 校验文件大小、md5和包名，不符则删除文件
            if ((Math.abs(info.mFileSize - fileSize) < 512) && fileMD5.equals(info.mFileMD5) && info.mPkgName.equals(pkgName)) {
                AppContextHolder.installApk(info.mActivity, info.mDownloadFileName, info.mLoopId);
                signalLoopComplete(info.mLoopId, -1);
            } else {
                // The mismatched file is removed and 0 is signalled instead of -1.
                file.delete();
                signalLoopComplete(info.mLoopId, 0);
            }
        }
    }

    /**
     * 执行任务列表
     */
    private void executeTasks(List<IndependentTask> tasks, TaskListConsumer c) {
        // Wake up phone
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        boolean error = false;
        // Both settings default to true and are forced off for the run; each is restored
        // afterwards only when it was true.
        boolean bFirstOpenInputMethod = SpeechManager.getInstance().getBooleanSetting("FirstOpenInputMethod", true);
        SpeechManager.getInstance().setBooleanSetting("FirstOpenInputMethod", false);
        boolean m_bLruAFEnable = SpeechManager.getInstance().getBooleanSetting("LruAFEnable", true);
        SpeechManager.getInstance().setBooleanSetting("LruAFEnable", false);

        List<IndependentTask> autoOpenTask = new ArrayList<>();
        // Moves tasks whose prepare id is 30 to 50 inclusive, keeping their relative order; the
        // list must be mutable.
        for (Iterator<IndependentTask> it = tasks.iterator(); it.hasNext();) {
            IndependentTask task = it.next();
            int checkId = task.getPrepareId();
            if (checkId >= 30 && checkId <= 50) {
                it.remove();
                autoOpenTask.add(task);
            }
        }
        if (!autoOpenTask.isEmpty()) {
            Iterator<IndependentTask> it = tasks.iterator();
            int position = 0;
            // position counts the leading tasks whose group id is 0. For groups [0,0,3,0] it is 2,
            // so the moved tasks go in before the third task; if every group is 0, they are
            // appended.
            while (it.hasNext()) {
                IndependentTask task = it.next();
                if (Conditions.getGroupIdByTaskId(task.getTaskId()) != 0)
                    break;
                position++;
            }
            tasks.addAll(position, autoOpenTask);
        }

        // execute
        for (int taskIdx = 0; taskIdx < tasks.size(); taskIdx++) {
            currentTask = tasks.get(taskIdx);
            int loopId = currentTask.getLoopId();
            // Posts the first 1200 check 2000 ms ahead, so polling can go on while execute is in
            // progress.
            scheduleLoopCheck(loopId);
            if (currentTask.execute(SpeechManager.getInstance())) {
                // A passing task gets check state 2 if it ignores checks, otherwise 1. A failed
                // task that is not an install task keeps its state, and the run continues.
                currentTask.setCheckState(currentTask.isIgnoreCheckState() ? 2 : 1);
            } else {
                // Only a failed install loop stops the run; error then selects the failure prompt.
                if (Conditions.isInstallTask(loopId)) {
                    // error, stop here and exit
                    error = true;
                    currentTask = null;
                    break;
                }
            }
            // With no current task, late 1200 checks stop polling and download signals are
            // dropped.
            currentTask = null;
        }
        if (m_bLruAFEnable) {
            SpeechManager.getInstance().setBooleanSetting("LruAFEnable", m_bLruAFEnable);
        }
        if (bFirstOpenInputMethod) {
            SpeechManager.getInstance().setBooleanSetting("FirstOpenInputMethod", bFirstOpenInputMethod);
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        showPrompt(error ? "下载安装出错，请稍后再试！" : "自动化配置完成", null);
    }

    /**
     * Schedules a loop-state check for loop ids 1 and 2.
     */
    private void scheduleLoopCheck(int loopId) {
        switch (loopId) {
            case 1:
            case 2:
                if (!Conditions.ifByID(this, 2)) {
                    messageHandler.sendEmptyMessageDelayed(1200, 2000);
                }
                break;
        }
    }

    /** Runs the tasks one after another on the worker thread; c receives them when all are done. */
    public void runTasks(List<IndependentTask> tasks, TaskListConsumer c) {
        // The worker changes tasks in place, and c receives that reordered list on TaskHandler
        // after every task has run.
        handler.obtainMessage(1, new Object[]{tasks, c}).sendToTarget();
    }

    public Handler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Does nothing when no task is running; result is passed through unchanged (-1 on success
     * paths, 0 on failures here).
     */
    public void signalLoopComplete(int loopId, int result) {
        IndependentTask task = currentTask;
        if (task != null) {
            task.signalLoopTaskComplete(loopId, result);
        }
    }

    public void showMessage(String message, FinishCallback callback) {
        SpeechManager.getInstance().speakDefault(0, message, callback);
    }

    public void showPrompt(String message, FinishCallback callback) {
        SpeechManager.getInstance().speakQueued(0, message, callback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed; ON_AFTER_RELEASE resets the
        // user-activity timer on release, so the screen stays on a little longer.
        wakeLock =  pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "MainApplication");

        // A single thread, so lists from separate runTasks calls run one after another in the
        // order they were posted.
        HandlerThread worker = new HandlerThread("TaskWorker");
        worker.start();
        handler = new Handler(worker.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Object[] result = (Object[]) msg.obj;
                    List<IndependentTask> tasks = (List<IndependentTask>) result[0];
                    TaskListConsumer c = (TaskListConsumer) result[1];
                    executeTasks(tasks, c);
                    // Passes the same array on, so the consumer receives the list as reordered and
                    // run.
                    messageHandler.obtainMessage(1100, result).sendToTarget();
                }
            }
        };
    }
}
