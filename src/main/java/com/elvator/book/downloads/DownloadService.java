/*
 * Background service that mirrors the rows of the downloads content provider into an in-memory map
 * and reconciles them on a worker thread. Creation, start commands and content changes all go
 * through scheduleUpdate, which raises a flag and starts at most one UpdateThread. That thread
 * trims old rows and orphan files once, then runs passes until a pass ends with no new request.
 * Each pass creates, updates or deletes GenericFileItem entries and hands them to the notifier.
 * When nothing needs the service it stops itself and sets an alarm for the earliest delay any item
 * reported.
 */
package com.elvator.book.downloads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import app.download.DownloadContract;
import com.elvator.common.AppContextHolder;
import ipc.callback.SpeakService;
import remote.RemoteDownloadService;
import remote.RemoteFileWriter;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadService extends Service {
    /**
     * Static, so it is shared by all instances. It is set and cleared only by optionConnection,
     * and UpdateThread polls it before its first pass.
     */
    private static RemoteDownloadService optionService;
    private static RemoteFileWriter fordownloadService;
    /**
     * Static and changed by setPackage in onCreate, so later hasOptionService queries use the
     * package-restricted intent.
     */
    public static final Intent downloadOptionIntent = new Intent("com.elvator.download.SystemOptionService");
    public static final Intent fordownloadIntent = new Intent("com.elvator.SystemOptionService.fordownload");
    WebViewCrawlEngine systemFacade;
    public static SpeakService speakService = null;
    /**
     * Each connect or disconnect re-initializes SpeechManager with the current proxy, which is
     * null after a disconnect.
     */
    public static ServiceConnection speakConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            DownloadService.speakService = SpeakService.Stub.asInterface(binder);
            com.elvator.common.SpeechManager.getInstance().initialize(
                    DownloadService.speakService, AppContextHolder.context,
                    DownloadService.speakConnection);
        }

        public void onServiceDisconnected(ComponentName name) {
            DownloadService.speakService = null;
            com.elvator.common.SpeechManager.getInstance().initialize(
                    DownloadService.speakService, AppContextHolder.context,
                    DownloadService.speakConnection);
        }
    };

    private static final ServiceConnection optionConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.optionService = RemoteDownloadService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            DownloadService.optionService = null;
        }
    };

    private static final ServiceConnection fordownloadConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.fordownloadService = RemoteFileWriter.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            DownloadService.fordownloadService = null;
        }
    };

    /**
     * The Handler is created on the thread that runs onCreate. Each change under the downloads URI
     * only raises the update flag, so a burst of changes merges into the next pass.
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            super(new Handler());
        }

        public void onChange(boolean selfChange) {
            if (CrawlEngine.DEBUG)
                Log.v("DownloadManager", "Service ContentObserver received notification");
            scheduleUpdate();
        }
    }

    private ChangeObserver observer;
    /**
     * Guarded by the service's monitor. scheduleUpdate sets it and UpdateThread clears it at the
     * start of each pass.
     */
    private boolean updateRequested;
    UpdateThread updateThread;
    /**
     * Keyed by the provider's _id. The update thread fills it through createDownload and prunes it
     * through deleteDownload.
     */
    private Map<Long, GenericFileItem> downloads = new HashMap();

    /**
     * Called only with ids copied from this map's own keys, so the lookup finds an item. A status
     * of 192 is first rewritten to 490. The file is then deleted when the status is not 200 and
     * destination is non-zero. Finally the item is dropped from systemFacade and from the map.
     */
    private void deleteDownload(long id) {
        GenericFileItem d = downloads.get(id);
        if (d.status == 192)
            d.status = 490;
        if ((d.status != 200) && (d.destination != 0)) {
            if (d.fileName != null) {
                new File(d.fileName).delete();
            }
        }
        systemFacade.removeById(d.id);
        downloads.remove(d.id);
    }

    public static RemoteFileWriter getFordownloadService() {
        return fordownloadService;
    }

    public static RemoteDownloadService getOptionService() {
        return optionService;
    }

    /**
     * Called from the update loop while the cursor behind options sits on a row whose _id is not
     * yet in the map. The new item is stored under its own id before its timestamp is set.
     */
    private GenericFileItem createDownload(GenericFileItem.ItemOptions options, long now) {
        GenericFileItem item = options.createItem(this, systemFacade);
        this.downloads.put(item.id, item);

        if (CrawlEngine.DEBUG) {
            item.dump();
        }
        item.updateTimestamp(now);
        return item;
    }

    /**
     * True as soon as either remote service has connected. Both proxies return to null after a
     * disconnect.
     */
    public static boolean isServiceBound() {
        return ((optionService != null) || (fordownloadService != null));
    }

    public static boolean hasOptionService(Context context) {
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> list1 = pm.queryIntentServices(downloadOptionIntent, PackageManager.GET_ACTIVITIES);
        List<ResolveInfo> list2 = pm.queryIntentServices(fordownloadIntent, PackageManager.GET_ACTIVITIES);

        // True if at least one of the two intents resolves to an installed service.
        return !(list1.isEmpty() && list2.isEmpty());
    }

    /**
     * Collects every path in the download cache directory except lost+found and recovery. It then
     * removes each path still listed in the provider's _data column and deletes the files that
     * remain. It returns early when the directory cannot be listed. With a null cursor, every
     * collected file is deleted.
     */
    private void removeOrphanFiles() {
        File[] files = Environment.getDownloadCacheDirectory().listFiles();
        if (files == null) {
            return;
        }
        HashSet fileset = new HashSet();
        for (int i = 0; i < files.length; i++) {
            if ((files[i].getName().equals("lost+found")) ||
                    (files[i].getName().equalsIgnoreCase("recovery")))
                continue;
            fileset.add(files[i].getPath());
        }
        Cursor cursor = getContentResolver().query(DownloadContract.allDownloadsUri,
                new String[]{"_data"}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do
                    fileset.remove(cursor.getString(0));
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        Iterator iterator = fileset.iterator();
        while (iterator.hasNext()) {
            String filename = (String) iterator.next();
            new File(filename).delete();
        }
    }

    /**
     * Rows with status at or above 200 come back oldest lastmod first, so the loop deletes from
     * the front until 1000 remain. For example, 1005 rows delete the first 5, while 1000 or fewer
     * delete none.
     */
    private void trimDatabase() {
        Cursor cursor = getContentResolver().query(DownloadContract.allDownloadsUri,
                new String[]{"_id"}, "status >= '200'", null, "lastmod");

        if (cursor == null) {
            Log.e("DownloadManager", "null cursor in trimDatabase");
            return;
        }
        if (cursor.moveToFirst()) {
            int numDelete = cursor.getCount() - 1000;
            int columnId = cursor.getColumnIndexOrThrow("_id");
            for (; numDelete > 0; --numDelete) {
                Uri downloadUri = ContentUris.withAppendedId(DownloadContract.allDownloadsUri,
                        cursor.getLong(columnId));
                getContentResolver().delete(downloadUri, null, null);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }

        cursor.close();
    }

    /**
     * The old control and status are saved before applyTo overwrites them, because both checks
     * compare before and after. removeById runs when control leaves 1 with a success status, or
     * when the status turns from non-success to success.
     */
    private void updateDownload(GenericFileItem.ItemOptions options,
                                GenericFileItem item, long now) {
        int oldControl = item.control;
        int oldStatus = item.status;
        options.applyTo(item);
        boolean shouldDequeue = ((oldControl == 1) && (item.control != 1)) && (DownloadContract.isSuccessStatus(item.status));

        boolean shouldUpdate = (!DownloadContract.isSuccessStatus(oldStatus)) && (DownloadContract.isSuccessStatus(item.status));

        if ((shouldDequeue) || (shouldUpdate)) {
            systemFacade.removeById(item.id);
        }
        item.updateTimestamp(now);
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding is refused, so the service is driven only by start commands and content changes.
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    public void onCreate() {
        super.onCreate();
        if (CrawlEngine.DEBUG) Log.v("DownloadManager", "Service onCreate");
        // Set before binding the speech service, because speakConnection passes this context to
        // SpeechManager.
        AppContextHolder.context = this;
        if ((AppContextHolder.hasPackage(this, getPackageName())) && (AppContextHolder.hasPackage(this, "com.elvator.phoneapp"))) {
            Intent intent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
            intent.setPackage("com.elvator.phoneapp");

            bindService(intent, speakConnection, Context.BIND_AUTO_CREATE);
        }

        // Both option intents are pinned to one package before binding. The connections then fill
        // the static proxies asynchronously.
        if (hasOptionService(this)) {
            DownloadService.fordownloadIntent.setPackage("com.elvator.dmoption");
            DownloadService.downloadOptionIntent.setPackage("com.elvator.dmoption");

            bindService(fordownloadIntent, fordownloadConnection, Context.BIND_AUTO_CREATE);
            bindService(downloadOptionIntent, optionConnection, Context.BIND_AUTO_CREATE);
        }

        // systemFacade must exist before the notifier, initialize and scheduleUpdate, since
        // scheduleUpdate enqueues the worker through it.
        if (systemFacade == null) {
            systemFacade = new ResponseProcessor(this);
        }

        observer = new ChangeObserver();

        getContentResolver().registerContentObserver(DownloadContract.allDownloadsUri, true, this.observer);
        updateNotifier = new BookManager(this, systemFacade);
        systemFacade.initialize();

        scheduleUpdate();
    }

    private BookManager updateNotifier;

    public void onDestroy() {
        getContentResolver().unregisterContentObserver(this.observer);
        if (CrawlEngine.DEBUG) Log.v("DownloadManager", "Service onDestroy");
        // Each unbind is isolated because a connection may never have been bound, and
        // unbindService throws for an unregistered connection. One failure therefore cannot skip
        // the other unbinds or super.onDestroy.
        try {
            unbindService(speakConnection);
        } catch (Exception ignored) {
        }
        try {
            unbindService(optionConnection);
        } catch (Exception ignored) {
        }
        try {
            unbindService(fordownloadConnection);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        int i = super.onStartCommand(intent, flags, startId);
        if (CrawlEngine.DEBUG) Log.v("DownloadManager", "Service onStart");
        // Every start request triggers a reconciliation pass, and the superclass return value is
        // passed through.
        scheduleUpdate();

        return i;
    }

    private void scheduleUpdate() {
        // A request made while a pass runs only sets the flag, so the running thread loops again
        // instead of a second thread being created.
        synchronized (this) {
            updateRequested = true;
            if (updateThread == null) {
                updateThread = new UpdateThread();
                systemFacade.enqueue(updateThread);
            }
        }
    }

    private class UpdateThread extends Thread {
        public UpdateThread() {
            super("Download Service");
        }

        public void run() {
            // give the option service a short time to connect
            for (int retry = 4; (retry > 0) && (hasOptionService(DownloadService.this)) && (optionService == null); retry--) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Trimming and orphan cleanup run once per thread, before the first pass.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            trimDatabase();
            removeOrphanFiles();
            boolean keepService = false;
            // Long.MAX_VALUE marks that no item asked for a later wake-up.
            long wakeUp = 9223372036854775807L;
            while (true) {
                // The exit check and the flag reset share the lock with scheduleUpdate. A request
                // is therefore either seen here or starts a new thread once updateThread has been
                // cleared.
                synchronized (DownloadService.this) {
                    if (updateThread != this) {
                        throw new IllegalStateException("multiple UpdateThreads in DownloadService");
                    }
                    if (!updateRequested) {
                        updateThread = null;
                        // The service stops only if the last pass found nothing needing it. A
                        // pending wake-up is still turned into an alarm.
                        if (!keepService) {
                            stopSelf();
                        }
                        if (wakeUp != 9223372036854775807L)
                            scheduleAlarm(wakeUp);
                        return;
                    }
                    updateRequested = false;
                }

                long now = systemFacade.currentTimeMillis();
                keepService = false;
                wakeUp = 9223372036854775807L;

                // Starts as all known ids, and each id seen in the cursor is removed. Whatever
                // remains is no longer in the provider and is deleted after the loop.
                Set idsNoLongerInDatabase = new HashSet(downloads.keySet());

                Cursor cursor = getContentResolver().query(DownloadContract.allDownloadsUri, null, null, null, null);
                if (cursor == null) {
                    // With no cursor the pass is skipped, and keepService is already false. The
                    // loop then exits unless another request has arrived.
                    continue;
                }
                try {
                    GenericFileItem.ItemOptions options = new GenericFileItem.ItemOptions(getContentResolver(), cursor);

                    int id = cursor.getColumnIndexOrThrow("_id");
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        long downloadId = cursor.getLong(id);
                        idsNoLongerInDatabase.remove(downloadId);

                        GenericFileItem item = downloads.get(downloadId);
                        if (item != null) {
                            updateDownload(options, item, now);
                        } else {
                            item = createDownload(options, now);
                        }

                        if (item.needsRetry()) {
                            keepService = true;
                        }

                        // A delay of 0 means the item needs the service now. A positive delay
                        // competes for the earliest wake-up: delays of 5000 and 2000 leave wakeUp
                        // at 2000. Negative values are ignored.
                        long next = item.checkDelay(now);
                        if (next == 0L) {
                            keepService = true;
                        } else if ((next > 0L) &&
                                (next < wakeUp)) {
                            wakeUp = next;
                        }

                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }

                Iterator it = idsNoLongerInDatabase.iterator();
                while (it.hasNext()) {
                    Long id = (Long) it.next();
                    deleteDownload(id);
                }

                // Any pending media scan keeps the service alive. The scans themselves run only
                // after the notifier has seen this pass's items.
                it = downloads.values().iterator();
                while (it.hasNext()) {
                    GenericFileItem download = (GenericFileItem) it.next();
                    if (download.scanPending) {
                        keepService = true;
                        break;
                    }
                }
                updateNotifier.notifyUpdated(downloads.values());

                it = downloads.values().iterator();
                while (it.hasNext()) {
                    GenericFileItem download = (GenericFileItem) it.next();
                    if (download.scanPending) {
                        Helpers.scanFile(getContentResolver(), download.id, download.fileName, download.mimeType);
                    }
                }
            }
        }

        /**
         * wakeUp is a delay added to systemFacade's current time, so 30000 sets the alarm 30 s
         * from now. The one-shot broadcast goes to DownloadReceiver with the wake-up action.
         */
        private void scheduleAlarm(long wakeUp) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                Log.e("DownloadManager", "couldn't get alarm manager");
                return;
            }

            if (CrawlEngine.VERBOSE) {
                Log.v("DownloadManager", "scheduling retry in " + wakeUp + "ms");
            }

            Intent intent = new Intent("android.intent.action.DOWNLOAD_WAKEUP");
            intent.setClassName(DownloadService.this.getPackageName(), DownloadReceiver.class.getName());
            alarmManager.set(AlarmManager.RTC_WAKEUP, systemFacade.currentTimeMillis() + wakeUp, PendingIntent.getBroadcast(DownloadService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT));
        }
    }
}
