/*
 * Reads and updates rows of stocktable through the shared DMStockDbHelper instance, and maps each
 * cursor row to a StockEntity. The list queries pass the caller's sort field through
 * validateSortField and reduce the direction to ASC or DESC before both are concatenated into SQL.
 * The results then go through queryStockList. The single-row lookup binds its arguments and maps
 * with cursorToEntity directly. Writes match rows by stockcode plus stocktype. updateStocks wraps
 * a batch in one transaction and writes only the non-null fields of each entity.
 */
package com.elvator.stock.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvator.stock.DMStockDbHelper;
import com.elvator.stock.db.StockEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 股票数据访问对象类
 */
public class StockDao2 {
    /**
     * Application context, so the DAO keeps no Activity alive; every method uses it to reach the
     * DMStockDbHelper singleton.
     */
    private final Context context;

    /**
     * 构造函数
     *
     * @param context 上下文对象
     */
    public StockDao2(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 将游标数据转换为StockEntity实体对象
     *
     * @param cursor 数据库查询结果游标
     * @return 转换后的StockEntity对象
     */
    private StockEntity cursorToEntity(Cursor cursor) {
        // getColumnIndex returns -1 for a column the cursor lacks, and that field then keeps its
        // default. A narrower projection therefore still maps: boxed fields stay null and id stays
        // 0.
        StockEntity stock = new StockEntity();
        int idx;
        idx = cursor.getColumnIndex("id");
        if (idx >= 0) stock.id = cursor.getLong(idx);
        idx = cursor.getColumnIndex("stockname");
        if (idx >= 0) stock.stockname = cursor.getString(idx);
        idx = cursor.getColumnIndex("stockcode");
        if (idx >= 0) stock.stockcode = cursor.getString(idx);
        idx = cursor.getColumnIndex("stocknamepinyin");
        if (idx >= 0) stock.stocknamePinyin = cursor.getString(idx);
        idx = cursor.getColumnIndex("stocknameinitial");
        if (idx >= 0) stock.stocknameInitial = cursor.getString(idx);
        idx = cursor.getColumnIndex("stocktype");
        if (idx >= 0) stock.stocktype = cursor.getInt(idx);
        idx = cursor.getColumnIndex("ismystock");
        if (idx >= 0) stock.isMystock = cursor.getInt(idx);
        idx = cursor.getColumnIndex("isarstock");
        if (idx >= 0) stock.isArstock = cursor.getInt(idx);
        idx = cursor.getColumnIndex("upperlimit");
        if (idx >= 0) stock.upperlimit = cursor.getFloat(idx);
        idx = cursor.getColumnIndex("lowerlimit");
        if (idx >= 0) stock.lowerlimit = cursor.getFloat(idx);
        idx = cursor.getColumnIndex("mystockaddtime");
        if (idx >= 0) stock.mystockAddtime = cursor.getLong(idx);
        idx = cursor.getColumnIndex("arstockaddtime");
        if (idx >= 0) stock.arstockAddtime = cursor.getLong(idx);
        idx = cursor.getColumnIndex("mysort");
        if (idx >= 0) stock.mysort = cursor.getInt(idx);
        idx = cursor.getColumnIndex("emmarket");
        if (idx >= 0) stock.emmarket = cursor.getInt(idx);
        // The classify column is copied as a raw string into classifyStr; it is not converted to
        // any enum here.
        idx = cursor.getColumnIndex("classify");
        if (idx >= 0) stock.classifyStr = cursor.getString(idx);
        return stock;
    }

    /**
     * 根据SQL查询语句获取股票列表
     *
     * @param sql 查询SQL语句
     * @return 股票实体对象列表
     */
    private List<StockEntity> queryStockList(String sql) {
        // Runs the SQL with no bind arguments, so callers must pass a complete statement. Rows are
        // mapped in cursor order, and no match gives an empty list, never null.
        List<StockEntity> list = new ArrayList<>();
        SQLiteDatabase db = DMStockDbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            list.add(cursorToEntity(cursor));
        }
        // Closed after the loop so the list holds plain entities that no longer depend on the
        // cursor.
        cursor.close();
        return list;
    }

    /**
     * 验证排序字段的有效性
     * 检查是否为有效字段
     *
     * @param sortField 待验证的排序字段
     * @return 验证通过返回原字段，否则返回默认字段"stockcode"
     */
    private String validateSortField(String sortField) {
        // A null or empty field falls back to "stockcode", so list queries always have an ORDER BY
        // column.
        if (sortField == null || sortField.isEmpty()) {
            return "stockcode";
        }
        // 获取有效字段白名单
        List<String> validFields = DMStockDbHelper.ALL_FIELDS;
        // 提取字段名（如果有表前缀，去掉前缀）
        String fieldName = sortField;
        // Only the text after the last dot is kept, so "s.mysort" is checked as "mysort" and
        // "a.b.stockname" as "stockname".
        if (sortField.contains(".")) {
            fieldName = sortField.substring(sortField.lastIndexOf('.') + 1);
        }
        // 验证字段是否在白名单中
        if (validFields.contains(fieldName)) {
            // Returns the stripped name rather than the input, so getStockListByGroup adds its own
            // "s." prefix. Anything not in ALL_FIELDS becomes "stockcode".
            return fieldName;
        }
        // 无效字段，返回默认值
        return "stockcode";
    }

    /**
     * 根据股票编码和类型获取股票信息
     *
     * @param stockcode 股票编码
     * @param stocktype 股票类型
     * @return 股票实体对象
     */
    public StockEntity getStockByCodeAndType(String stockcode, int stocktype) {
        // Both values are bound as strings. LIMIT 1 together with moveToFirst yields the first
        // matching row, or null when none matches.
        String sql = "SELECT * FROM stocktable WHERE stockcode=? and stocktype=? LIMIT 1";
        SQLiteDatabase db = DMStockDbHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{stockcode, String.valueOf(stocktype)});
        StockEntity stock = null;
        if (cursor.moveToFirst()) {
            stock = cursorToEntity(cursor);
        }
        cursor.close();
        return stock;
    }

    /**
     * 获取我的股票列表
     *
     * @param orderField 排序字段
     * @param orderWay   排序方向（ASC/DESC）
     * @return 股票实体对象列表
     */
    public List<StockEntity> getStockList(String orderField, String orderWay) {
        // Example: ("mysort", "desc") gives "ORDER BY mysort DESC", and ("bad", null) gives "ORDER
        // BY stockcode ASC".
        String validField = validateSortField(orderField);
        String way = "DESC".equalsIgnoreCase(orderWay) ? "DESC" : "ASC";
        // Only rows flagged ismystock=1 are returned.
        String sql = "SELECT * FROM stocktable WHERE ismystock=1 ORDER BY " + validField + " " + way;
        return queryStockList(sql);
    }

    /**
     * 根据分组ID获取股票列表
     *
     * @param groupId    分组ID
     * @param orderField 排序字段
     * @param orderWay   排序方向（ASC/DESC）
     * @return 股票实体对象列表
     */
    public List<StockEntity> getStockListByGroup(long groupId, String orderField, String orderWay) {
        String validField = validateSortField(orderField);
        String way = "DESC".equalsIgnoreCase(orderWay) ? "DESC" : "ASC";
        // groupId is a long, so concatenating it can only add digits or a minus sign. Filtering on
        // s.ismystock=1 also removes join rows that found no stocktable match.
        String sql = "SELECT s.* FROM my_stock_group_stock m LEFT JOIN stocktable s ON m.stockcode=s.stockcode AND m.stocktype=s.stocktype WHERE s.ismystock=1 AND m.groupid=" + groupId + " ORDER BY s." + validField + " " + way;
        return queryStockList(sql);
    }

    /**
     * 更新股票排序顺序
     *
     * @param stockcode 股票编码
     * @param stocktype 股票类型
     * @param mysort    排序值
     */
    public void updateMySort(String stockcode, int stocktype, int mysort) {
        // Changes only the mysort column of rows matching code and type; no transaction is used,
        // and the number of updated rows is ignored.
        SQLiteDatabase db = DMStockDbHelper.getInstance(context).getWritableDatabase();
        android.content.ContentValues values = new android.content.ContentValues();

        values.put("mysort", mysort);
        db.update("stocktable", values, "stockcode=? and stocktype=?", new String[]{stockcode, String.valueOf(stocktype)});
    }

    /**
     * 批量更新股票信息
     *
     * @param stocks 股票实体对象列表
     */
    public void updateStocks(List<StockEntity> stocks) {
        // A null or empty list returns before the database is opened.
        if (stocks == null || stocks.isEmpty()) return;
        SQLiteDatabase db = DMStockDbHelper.getInstance(context).getWritableDatabase();
        // All updates commit together; if any update throws, setTransactionSuccessful is skipped
        // and endTransaction rolls the whole batch back.
        db.beginTransaction();
        try {
            for (StockEntity stock : stocks) {
                android.content.ContentValues values = new android.content.ContentValues();
                // Null fields are left out, so existing column values are kept; an entity with
                // only mysort set changes just mysort.
                if (stock.isMystock != null) values.put("ismystock", stock.isMystock);
                if (stock.isArstock != null) values.put("isarstock", stock.isArstock);
                if (stock.upperlimit != null) values.put("upperlimit", stock.upperlimit);
                if (stock.lowerlimit != null) values.put("lowerlimit", stock.lowerlimit);
                if (stock.mysort != null) values.put("mysort", stock.mysort);
                if (stock.emmarket != null) values.put("emmarket", stock.emmarket);
                db.update("stocktable", values, "stockcode=? and stocktype=?", new String[]{stock.stockcode, String.valueOf(stock.stocktype)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
