/*
 * Keeps one repayment reminder per credit-card account in an external schedules content provider,
 * driven by changes to the observed list of accounts that want reminders. Each accepted change
 * hands every account to a single background thread. That thread works out the amount owed for the
 * current billing cycle, builds a message and a 09:00 start time on the repayment day, then
 * inserts, updates or deletes the schedule row. Stored reminder ids carry this device's ANDROID_ID
 * as a prefix, so only rows created on this device are edited or removed. initialize must run
 * before getInstance returns anything but null.
 */
package app.reminder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import app.financial.ui.DateFormatter;

import com.elvator.financial.MainActivity;
import com.elvator.financial.db.AccountDao;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureDao;
import com.elvator.support.Fusion;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 信用卡还款提醒
 */
public class RepaymentReminder {
    private final Uri schedulesUri = Uri.parse("content://com.elvator.phoneapp.clock/schedules");
    /**
     * The first 8 characters of a formatted time ("yyyy年MM月") are the year and month part, which
     * the update path compares on its own.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
        "yyyy年MM月dd日HH时mm分");
    private MainActivity activity;
    /**
     * Elapsed-realtime stamp of the last accepted account-list change, used for the 2-second
     * throttle.
     */
    private long lastRunTime;
    /**
     * Runs reminder updates one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static RepaymentReminder instance;

    /**
     * Prefix written in front of every provider row id this class stores, so rows created on
     * another device are left alone.
     */
    private final String androidId;

    public static RepaymentReminder getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance and registers a new observer on the account list.
     */
    public static void initialize(MainActivity activity) {
        instance = new RepaymentReminder(activity);
    }

    public RepaymentReminder(MainActivity activity) {
        DatabaseManager.getInstance().accountDao.getRepaymentRemindAccounts().observe(activity, this::onAccountsChanged);
        this.activity = activity;
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void onAccountsChanged(List<AccountEntity> accounts) {
        // A list arriving within 2000 ms of the last accepted one is dropped and never retried;
        // e.g. accepted at 10 000 ms, a list at 11 500 ms is ignored.
        if (SystemClock.elapsedRealtime() - lastRunTime < 2000) return;
        lastRunTime = SystemClock.elapsedRealtime();
        if (Fusion.isEmpty(accounts)) return;
        for (AccountEntity account : accounts) {
            scheduleUpdate(account);
        }
    }

    private void updateRepaymentReminder(AccountEntity account) {
        RevenueExpenditureDao dao = DatabaseManager.getInstance().revenueExpenditureDao;

        // paymentDate serves as the statement day that starts a cycle, and repaymentDate as the
        // due day.
        final int cycleStartDate = account.paymentDate;
        final int cycleEndDate = account.repaymentDate;

        float amount;
        Calendar localCalendar = Calendar.getInstance();
        int day = localCalendar.get(Calendar.DATE);
        // Example: statement day 5, due day 25, today the 10th takes this branch; today the 3rd
        // takes the else branch.
        if (day >= cycleStartDate && cycleStartDate <= cycleEndDate) {
            // 本月账单日零点
            localCalendar.set(Calendar.DAY_OF_MONTH, cycleStartDate);
            localCalendar.set(Calendar.HOUR_OF_DAY, 0);
            localCalendar.set(Calendar.MINUTE, 0);
            localCalendar.set(Calendar.SECOND, 0);
            localCalendar.set(Calendar.MILLISECOND, 0);

            // With statement day 5 and due day 25, cycle 1 runs from last month's 5th 00:00 to
            // this month's 5th 00:00, and cycle 2 from this month's 5th to the 26th 00:00.
            Date cycle1EndDate = localCalendar.getTime();
            localCalendar.add(Calendar.MONTH, -1);
            Date cycle1StartDate = localCalendar.getTime();
            localCalendar.add(Calendar.MONTH, 1);
            localCalendar.set(Calendar.DAY_OF_MONTH, account.paymentDate);
            Date cycle2StartDate = localCalendar.getTime();
            localCalendar.set(Calendar.DAY_OF_MONTH, account.repaymentDate + 1);
            Date cycle2EndDate = localCalendar.getTime();

            amount = dao.sumAccountBalance(account.id, cycle1StartDate.getTime(),
                cycle1EndDate.getTime(), cycle2StartDate.getTime(), cycle2EndDate.getTime());
        } else {
            amount = dao.sumByAccount(account.id, DateFormatter.cycleStartOf(cycleStartDate),
                DateFormatter.cycleEndOf(cycleStartDate));
        }

        // The message shows the absolute value; the sign is kept in amount, where negative means
        // money is owed.
        String message = String.format("%s还款%.2f元", account.accountName, Math.abs(amount));

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, cycleEndDate);
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        // Once the due day has passed this month, the reminder moves to next month; e.g. due day
        // 25, today the 28th gives next month's 25th at 09:00.
        if (day > cycleEndDate) {
            calendar.add(Calendar.MONTH, 1);
        }
        String startTime = dateFormat.format(calendar.getTime());

        ContentResolver cr = activity.getContentResolver();
        try {
            String repaymentRemindId = account.repaymentRemindId;
            // An id without this device's prefix is not touched here; if money is owed, a new row
            // is inserted below and its id replaces the stored one.
            if (!TextUtils.isEmpty(repaymentRemindId) && repaymentRemindId.startsWith(androidId)) {
                repaymentRemindId = repaymentRemindId.substring(androidId.length());
                // Nothing is owed, so any existing reminder is deleted and none is created.
                if (amount >= 0) {
                    cr.delete(schedulesUri, "id=" + repaymentRemindId, null);
                    return;
                }
                Cursor cursor = cr.query(schedulesUri, new String[]{"start_time", "remark"}, "id="
                    + repaymentRemindId, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String existingStartTime = cursor.getString(0);
                        String existingMessage = cursor.getString(1);
                        // The start time is unchanged, so only a changed message is written back,
                        // and no new row is inserted.
                        if (TextUtils.equals(existingStartTime, startTime)) {
                            if (!TextUtils.equals(message, existingMessage)) {
                                ContentValues values = new ContentValues();
                                values.put("remark", message);
                                cr.update(schedulesUri, values, "id=" + repaymentRemindId, null);
                            }
                            cursor.close();
                            return;
                        } else if (TextUtils.equals(startTime.substring(0, 8),
                            existingStartTime.substring(0, 8))) {
                            // 时间变了，移除老的通知
                            cr.delete(schedulesUri, "id=" + repaymentRemindId, null);
                        }
                    }
                    cursor.close();
                }
            }
            if (amount < 0) {
                ContentValues values = new ContentValues();
                values.put("remark", message);
                values.put("done", 0);
                values.put("type", 2);
                values.put("lunar", 0);
                values.put("start_time", startTime);
                values.put("create_time", System.currentTimeMillis());

                // A null Uri from insert throws here and is caught below, so no id is stored on
                // the account.
                String id = cr.insert(schedulesUri, values).getLastPathSegment();
                AccountDao accountDao = DatabaseManager.getInstance().accountDao;
                // The prefixed id is saved on the account so that later passes and removeReminder
                // can find the row.
                account.repaymentRemindId = androidId + id;
                accountDao.update(account);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleUpdate(final AccountEntity account) {
        executor.execute(()->updateRepaymentReminder(account));
    }

    /**
     * Runs on the caller's thread and ignores null ids and ids created on another device.
     */
    public void removeReminder(String remindId) {
        if (remindId == null || !remindId.startsWith(androidId)) return;
        try {
            remindId = remindId.substring(androidId.length());
            activity.getContentResolver().delete(schedulesUri, "id=" + remindId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
