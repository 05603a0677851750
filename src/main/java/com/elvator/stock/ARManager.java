/*
 * Keeps the ordered list of radar-monitored stocks in one shared instance, stored both as fastjson
 * text in SharedPreferences and as isarstock=1 rows of a SQLite table. init must run first: it
 * sets the context and preferences, then builds the list from the preference JSON or, when that is
 * empty, from the database rows. Every change through handleSortOp or setArStocks ends in save,
 * which writes the JSON and then rewrites the database rows.
 */
package com.elvator.stock;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.CommandItem;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.MarketUtils;
import com.elvator.support.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ARManager {
	/**
	 * The list order is the user-visible order, and syncToDatabase writes each item's index into
	 * arsort. getItems creates an empty list on first access if init has not set one.
	 */
	private List<DMStockItem> items;
	private SharedPreferences sp;
	private Context context;
	private static final String SP_KEY = "ar_stock_order";

	public static final ARManager INSTANCE = new ARManager();


	/**
	 * Pattern.matches requires the whole property name to equal one alternative, so only these
	 * eight fields reach the stored JSON.
	 */
	private PropertyFilter propertyFilter = new PropertyFilter() {
		 public boolean apply(Object object, String name, Object value) {
		  if(Pattern.matches("mStockName|mStockCode|mStockType|emMarketCode|classify|upperlimit|lowerlimit|arsort", name)) {
		   return true;
		  } else {
			  return false;
		  }
		}
	};

	/**
	 * 在当前items中按股票代码、mStockType和市场编号一致规则查找, 市场编号为null的项按-1比较.
	 */
	private DMStockItem findItem(String stockCode, int mStockType, int emMarketCode) {
		for (DMStockItem stockItem : getItems()) {
			int itemEmMarketCode = (stockItem.emMarketCode != null) ? stockItem.emMarketCode : -1;
			if (stockItem.mStockType == mStockType && TextUtils.equals(stockItem.mStockCode, stockCode) &&
					itemEmMarketCode == emMarketCode) {
				return stockItem;
			}
		}
		return null;
	}

	public static ARManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 从数据库加载雷达监控股票的设置数据
	 */
	private void loadRadarSettingsFromDatabase(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = db.query("stocktable", 
					new String[]{"stockcode", "stocktype", "emmarket", "upperlimit", "lowerlimit"}, 
					"isarstock=1", null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					// 获取股票基本信息
					String stockCode = cursor.getString(cursor.getColumnIndex("stockcode"));
					int mStockType = cursor.getInt(cursor.getColumnIndex("stocktype"));
					int itemEmMarketCode = cursor.isNull(cursor.getColumnIndex("emmarket")) ? 
							-1 : cursor.getInt(cursor.getColumnIndex("emmarket"));
					// 查找对应的内存项
					DMStockItem stockItem = findItem(stockCode, mStockType, itemEmMarketCode);
					// Rows with no matching item are ignored. For a match, a NULL limit column
					// becomes -1 and replaces the in-memory value, so limits from the database win
					// over those parsed from JSON.
					if (stockItem != null) {
						// 更新雷达监控股票的设置数据
						stockItem.upperlimit = cursor.isNull(cursor.getColumnIndex("upperlimit")) ? 
								-1 : cursor.getFloat(cursor.getColumnIndex("upperlimit"));
						stockItem.lowerlimit = cursor.isNull(cursor.getColumnIndex("lowerlimit")) ? 
								-1 : cursor.getFloat(cursor.getColumnIndex("lowerlimit"));
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private void save() {
		String json = JSON.toJSONString(items, propertyFilter);
		// 首先保存到本地SharedPreferences
		sp.edit().putString(SP_KEY, json).commit();

		// 然后保存到数据库
		if (context != null) {
			syncToDatabase();
		}
	}

	/**
	 * 将雷达监控的股票数据保存到数据库
	 */
	private void syncToDatabase() {
		// Order matters here: the limits are read before the delete, because afterwards they would
		// be gone and each item would be rewritten with only the limits it held in memory.
		DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// 先从数据库中加载数据
		loadRadarSettingsFromDatabase(db);
		
		// 清空现有的雷达监控股票数据
		db.delete("stocktable", "isarstock=1", null);
		
		// 逐个保存雷达监控股票数据
		for (int i = 0; i < items.size(); i++) {
			// arsort is overwritten with the list index (the third item gets 2), so earlier sort
			// values are discarded and the database order follows the list.
			DMStockItem item = items.get(i);
			// 设置排序顺序
			item.arsort = i;
			
			// 获取分类信息
			String classifyStr = (item.classify != null) ? item.classify.name() : null;
			
			dbHelper.updateArStock(
				context,
				item.mStockCode,
				item.mStockName,
				item.mStockType,
				true,
				item.emMarketCode,
				classifyStr,
				item.upperlimit,
				item.lowerlimit,
				item.arsort
			);
		}
	}

	/**
	 * Returns the first item in list order with the same type and code. A null emCode matches any
	 * market, while a non-null emCode needs an equal, non-null item market; for example, emCode 1
	 * skips items whose market is null or 0.
	 */
	public DMStockItem getItem(String code, int mStockType, Integer emCode) {
		for (DMStockItem stockItem : getItems()) {
			if (mStockType != stockItem.mStockType)
				continue;
			if (!TextUtils.equals(code, stockItem.mStockCode))
				continue;
			if (emCode != null) {
				if (stockItem.emMarketCode == null || !emCode.equals(stockItem.emMarketCode))
					continue;
			}
			return stockItem;
		}
		return null;
	}

	public List<DMStockItem> getItems() {
		if (items == null) {
			items = new ArrayList<DMStockItem>();
		}
		return items;
	}

	/**
	 * Top and up are offered only when the item is not first, and bottom and down only when it is
	 * not last, so a single-item list gets none. The codes 10 to 13 are the ones handleSortOp acts
	 * on.
	 */
	public List<CommandItem> getSortOpItems(String code, int mStockType, Integer emCode) {
		List<CommandItem> list = new ArrayList<CommandItem>();
		DMStockItem item = getItem(code, mStockType, emCode);
		int index = getItems().indexOf(item);
		if (index > 0)
			list.add(new CommandItem(10, "移至最上方"));
		if (index < items.size() - 1)
			list.add(new CommandItem(11, "移至最下方"));
		if (index > 0)
			list.add(new CommandItem(12, "上移"));
		if (index < items.size() - 1)
			list.add(new CommandItem(13, "下移"));
		return list;
	}

	public void handleSortOp(int code, String stockCode, int mStockType, Integer emCode) {
		DMStockItem item = getItem(stockCode, mStockType, emCode);
		if (item == null)
			return;
		// index is taken before removal. For code 12 on [A, B, C] with C at index 2, removal gives
		// [A, B] and inserting at 1 gives [A, C, B]. Code 12 on the first item, or 13 on the last,
		// inserts out of range and throws IndexOutOfBoundsException; the options from
		// getSortOpItems avoid both cases.
		int index = getItems().indexOf(item);
		boolean modifyed = true;
		switch (code) {
		case 10:
			items.remove(item);
			items.add(0, item);
			break;
		case 11:
			items.remove(item);
			items.add(item);
			break;
		case 12:
			items.remove(item);
			items.add(index - 1, item);
			break;
		case 13:
			items.remove(item);
			items.add(index + 1, item);
			break;
		default:
			modifyed = false;
			break;
		}
		if (modifyed) {
			save();
		}
	}
	
	/**
	 * Must run before any save, since save uses sp directly. A missing preference key reads as
	 * empty through the "" default.
	 */
	public void init(Context con) {
		this.context = con;
		sp = context.getSharedPreferences("com.elvator.stock_preferences", Context.MODE_PRIVATE);
		String json = sp.getString(SP_KEY, "");
		if (TextUtils.isEmpty(json)) {
			items = new ArrayList<DMStockItem>();

			// 从sqlite中获取监控股票列表
			DMStockDbHelper dbHelper = DMStockDbHelper.getInstance(con);
			// Rows are added in the order the helper's cursor returns, and the list is not
			// re-sorted by arsort.
			Cursor result = dbHelper.getArStocks(con);

			if (result.getCount() > 0) {
				String LastStockName = null; // 用来判断是否有同名的股票
				if (result.moveToFirst()) {
					do {
						// Only a row whose name equals the immediately preceding row's is skipped,
						// so the same name separated by another name is added again.
						if (result.getString(result.getColumnIndex("stockname")).equals(LastStockName)) {
							continue; // 如果股票名称与上一条相同，则跳过
						}
						LastStockName = result.getString(result.getColumnIndex("stockname"));
						String stockCode = result.getString(result.getColumnIndex("stockcode"));
						int mStockType = result.getInt(result.getColumnIndex("stocktype"));
						DMStockItem stockItem = new DMStockItem(LastStockName, stockCode, mStockType);
						Integer emMarketCode = result.getInt(result.getColumnIndex("emmarket"));
						Log.e("ARManager", "name:" + LastStockName + " code:" + stockCode + " type:" + mStockType + " emMarketCode:" + emMarketCode);
						// 先设置市场编号，始终使用数字
						stockItem.emMarketCode = emMarketCode;

						// 获取排序值
						stockItem.arsort = result.isNull(result.getColumnIndex("arsort")) ? 
								0 : result.getInt(result.getColumnIndex("arsort"));
							   
						// 获取雷达监控相关数据（从数据库中完整加载）
						stockItem.upperlimit = result.isNull(result.getColumnIndex("upperlimit")) ? 
								-1 : result.getFloat(result.getColumnIndex("upperlimit"));
						stockItem.lowerlimit = result.isNull(result.getColumnIndex("lowerlimit")) ? 
								-1 : result.getFloat(result.getColumnIndex("lowerlimit"));
									   
						// 获取分类信息，始终优先从数据库中获取
						String classifyStr = result.getString(result.getColumnIndex("classify"));
						// A stored classify that is a valid EmClassifyEnum name wins. An unknown
						// name makes valueOf throw and, like a null or empty value, falls back to
						// MarketUtils.determineClassify.
						if (classifyStr != null && !classifyStr.isEmpty()) {
							try {
								// 从数据库获取分类信息
								stockItem.classify = EmClassifyEnum.valueOf(classifyStr);
							} catch (Exception e) {
								// 如果解析失败，则通过工具类判断分类
								stockItem.classify = MarketUtils.determineClassify(mStockType, stockCode, emMarketCode);
							}
						} else {
							// 数据库中没有分类信息，则通过工具类判断分类
							stockItem.classify = MarketUtils.determineClassify(mStockType, stockCode, emMarketCode);
						}
						items.add(stockItem);
					} while (result.moveToNext());
				}
			}
			result.close();
		} else {
			// The database is rewritten only for a non-empty list, so a stored empty array leaves
			// the existing rows untouched.
			items = JSON.parseArray(json, DMStockItem.class);
			// 当从JSON加载数据成功后，同步到数据库
			if (items != null && !items.isEmpty()) {
				syncToDatabase();
			}
		}
	}

	public void setArStocks(String code, String name, int mStockType, Integer emMarketCode, boolean addStock) {
		setArStocks(code, name, mStockType, emMarketCode, addStock, null);
	}

	/**
	 * 设置雷达监控股票
	 * @param code 股票代码
	 * @param name 股票名称
	 * @param mStockType 股票类型
	 * @param emMarketCode 市场代码，为null时移除不比较市场代码
	 * @param addStock true为添加, false为移除
	 * @param classifyStr 分类名称
	 */
	public void setArStocks(String code, String name, int mStockType, Integer emMarketCode, boolean addStock, String classifyStr) {
		// Removes at most the first match. Unlike getItem, an item whose market is null matches
		// any emMarketCode.
		if (!addStock) {
			Iterator<DMStockItem> iterator = getItems().iterator();
			while (iterator.hasNext()) {
				DMStockItem stockItem = iterator.next();
				if (mStockType != stockItem.mStockType)
					continue;
				if (!TextUtils.equals(code, stockItem.mStockCode))
					continue;
				if (emMarketCode != null) {
					if (stockItem.emMarketCode != null && !emMarketCode.equals(stockItem.emMarketCode))
						continue;
				}
				iterator.remove();
				break;
			}
		} else {
			// There is no duplicate check, so adding the same stock twice yields two entries. The
			// new item goes to the front and gets arsort 0 at the next sync.
			DMStockItem stockItem = new DMStockItem(name, code, mStockType);
			stockItem.emMarketCode = emMarketCode;

			// 设置分类信息
			if (classifyStr != null && !classifyStr.isEmpty()) {
				// 如果传入了分类信息，直接使用
				try {
					stockItem.classify = EmClassifyEnum.valueOf(classifyStr);
				} catch (Exception e) {
					// 如果解析失败，则通过工具类判断分类
					stockItem.classify = MarketUtils.determineClassify(mStockType, code, emMarketCode);
				}
			} else {
				// 如果没有传入分类信息，通过工具类判断分类
				stockItem.classify = MarketUtils.determineClassify(mStockType, code, emMarketCode);
			}

			getItems().add(0, stockItem);
		}
		// save runs on both paths, even when nothing was removed.
		save();
	}
}
