/*
 * Turns a credit statement into a list entry. The constructor works out a one-month period that
 * ends on the bill day of the statement's month. It then formats that period and the statement
 * total into a single string. That string serves as both the displayed text and the spoken text.
 */
package com.elvator.financial.db;

import app.financial.ui.DateFormatter;

import com.elvator.common.BaseItem2;

import java.util.Calendar;
import java.util.Date;

public class CreditStatementListItem extends BaseItem2 {
    private String itemText;
    private final CreditStatementEntity statement;
    private final Date endDate;
    private final Date startDate;

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Example: month "202403" with billDay 15 gives endDate 2024-03-15 00:00:00.000 and startDate
     * 2024-02-15, both in the default time zone.
     */
    public CreditStatementListItem(CreditStatementEntity creditStatementEntity, int billDay) {
        statement = creditStatementEntity;
        // month holds a four-digit year followed by the month
        int year = Integer.valueOf(statement.month.substring(0, 4));
        int month = Integer.valueOf(statement.month.substring(4));
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, billDay);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.YEAR, year);
        // The time fields are zeroed so both dates fall at midnight instead of carrying the
        // current time of day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        endDate = calendar.getTime();
        // the statement period starts one month before the bill day
        calendar.add(Calendar.MONTH, -1);
        // Subtracting a month clamps the day, so an end of March 31 gives a start on the last day
        // of February.
        startDate = calendar.getTime();

        itemText = String.format("%s至%s，%.2f元；",
                DateFormatter.format(startDate),
                DateFormatter.format(endDate),
                creditStatementEntity.totalMoney);
    }

    @Override
    protected String getItem() {
        return itemText;
    }

    @Override
    protected String getSpeakString() {
        return itemText;
    }
}
