/*
 * Owns the TelroLix database and queues its DAO calls onto one background thread, in submission
 * order. Query and insert results come back through ResultCallback on the thread whose Looper the
 * Handler was built with, which is the thread that first loads this class. The singleton is
 * created eagerly and reads ToolBoxApplication.instance, so that must be set before first use.
 */
package app.telrolix.data;

import android.os.Handler;

import androidx.room.Room;

import com.elvator.telrolix.db.TelroLixDatabase;
import com.elvator.audiototext.enums.CancelStatus;
import com.elvator.telrolix.enums.TelroLixStatus;
import com.elvator.toolbox.ToolBoxApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TelroLixManager {
    private static final TelroLixManager instance = new TelroLixManager();
    /**
     * With a single worker thread, a query queued after an insert sees that insert.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler;
    private TelroLixDatabase database;
    private final TelroLixDao dao;

    private TelroLixManager() {
        ToolBoxApplication context = ToolBoxApplication.instance;
        handler = new Handler();
        // Init database instance
        database =
                Room.databaseBuilder(context, TelroLixDatabase.class, "TelroLixDatabase").build();
        dao = database.getTelroLixDao();
    }

    public static TelroLixManager getInstance() {
        return instance;
    }


    private void deleteEntity(TelroLixEntity task) {
        dao.delete(task);
    }

    private void deleteEntityWithFile(TelroLixEntity task, CancelStatus cancelStatus) {
        dao.delete(task);
        // Only CancelStatus.DELETE also removes the output audio file; the row is deleted in every
        // case.
        if (cancelStatus == CancelStatus.DELETE) {
            new File(task.getAudioPath()).delete();
        }
    }

    public interface ResultCallback<T> {
        void onResult(List<T> t);
    }

    public void deleteTask(TelroLixEntity task) {
        executor.execute(() -> deleteEntity(task));
    }

    /**
     * 取消任务时，删除本地输出文件
     */
    public void cancelTask(TelroLixEntity task, CancelStatus cancelStatus) {
        // Pending and running tasks are left untouched; a task in any other status is deleted on
        // the executor.
        if (task.getStatus() != TelroLixStatus.PENDING
                && task.getStatus() != TelroLixStatus.RUNNING) {
            executor.execute(() -> deleteEntityWithFile(task, cancelStatus));
        }
    }

    public TelroLixDao getDao() {
        return dao;
    }


    private static void deliverResult(ResultCallback callback, List results) {
        callback.onResult(results);
    }

    private void queryExistingTasks(ResultCallback callback) {
        List finished = dao.getFinishedTasks();
        // 从结果中移除输出文件不存在的任务
        Iterator iterator = finished.iterator();
        // Drops finished tasks whose audio file no longer exists on disk; their rows stay in the
        // database.
        while (iterator.hasNext()) {
            TelroLixEntity entity = (TelroLixEntity) iterator.next();
            if (!(new File(entity.getAudioPath()).exists())) {
                iterator.remove();
            }
        }
        // Posting delivers the filtered list on the handler's thread rather than on the worker
        // thread.
        handler.post(() -> deliverResult(callback, finished));
    }

    public void queryTasks(ResultCallback<TelroLixEntity> callback) {
        executor.execute(() -> queryExistingTasks(callback));
    }

    private static void deliverResults(ResultCallback callback, List results) {
        callback.onResult(results);
    }

    private void insertAll(
            List<TelroLixEntity> items,
            ResultCallback<Integer> idCallback) {
                List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            TelroLixEntity task = items.get(i);
            // Each insert is its own transaction. The long row id is cast to int and written back
            // into the entity, so later update or delete calls match the row.
            int id = (int) dao.insert(task);
            task.setId(id);
            ids.add(id);
        }
        // Ids are delivered in the same order as the items.
        handler.post(() -> deliverResults(idCallback, ids));
    }

    public void insertTasks(
            List<TelroLixEntity> items,
            ResultCallback<Integer> idCallBack) {
        executor.execute(() -> insertAll(items, idCallBack));
    }

    private void updateEntity(TelroLixEntity task) {
        dao.update(task);
    }

    public void updateTask(TelroLixEntity task) {
        executor.execute(() -> updateEntity(task));
    }
}
