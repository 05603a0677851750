/*
 * Lets the user set an upper and a lower alert price for one stock, chosen by the stockcode extra,
 * through two voice-guided fields. onCreate fills the fields from queryRadarSetting, where -1
 * means unset. onEditDone first moves from the lower field to the upper one. On the next Done it
 * validates both fields, fills empty ones from the stored values, checks that upper is above
 * lower, and writes both limits to stocktable before leaving. onEditPrevious steps back to the
 * lower field or exits.
 */
package com.elvator.stock;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;

import com.elvator.common.InputTouchFormActivity;
import com.elvator.common.SpeakManager;

public class DMStockRadarSetting extends InputTouchFormActivity {
	
	private EditText lowPriceEdit, highPriceEdit;

	private String stockname, stockcode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_radar_setting);
		
		lowPriceEdit = (EditText)findViewById(R.id.et_low_price);
		lowPriceEdit.setOnEditorActionListener(onEditorActionListener);
		highPriceEdit = (EditText)findViewById(R.id.et_hight_price);
		highPriceEdit.setOnEditorActionListener(onEditorActionListener);
		
		Intent intent = getIntent();
		// Requires an extras bundle; stockcode keys every database read and write here.
		stockname = intent.getExtras().getString("stockname");
		stockcode = intent.getExtras().getString("stockcode");
		
		// Index 0 is the upper limit and index 1 the lower; -1 leaves its field empty.
		float[] fl = queryRadarSetting();
		if (fl[0] != -1) {
			highPriceEdit.setText(formatPrice(fl[0]));
		}
		if (fl[1] != -1) {
			lowPriceEdit.setText(formatPrice(fl[1]));
		}

		lowPriceEdit.requestFocus();
		mEnterString = getString(R.string.ar_radar) + getString(R.string.input_arradar_lower);
		SpeakManager.getInstance().speakPriorityDefault(getString(R.string.enter) + mEnterString);
		mContextHelpString = getString(R.string.ar_radar) + ", 输入警戒上限和警戒下限，右划完成设置，"
				+ "警戒上限为如果当前股票价格高于警戒上限则自动播报，下限为如果当前股票价格低于警戒下限则自动播报";
		
		registerEditText(lowPriceEdit);
		registerEditText(highPriceEdit);
		registerButton(R.id.bt_ok);
	}
	
	/**
	 * 
	 * formatPrice(格式化价格).
	 */
	private String formatPrice(float dbl) {
		// Whole values drop the decimal part, e.g. 12.0 shows as 12 and 12.5 stays 12.5.
		int ii = Math.round(dbl);
		if (dbl == ii) {
			return String.valueOf((long)dbl);
		} else {
			return String.valueOf(dbl);
		}
	}
	
	/**
	 * 
	 * queryRadarSetting(查询警戒上限和警戒下限，未设置时为-1).
	 *
	 * @return [警戒上限, 警戒下限]
	 */
	private float[] queryRadarSetting() {
		float[] fl = new float[2];
		fl[0] = -1;
		fl[1] = -1;
		
		Cursor c = null;
		try{
			SQLiteDatabase db = DMStockDbHelper.getInstance(this).getReadableDatabase();
			// Prefers a row flagged isarstock=1; when none exists, any row with this code is read
			// instead.
			c = db.query("stocktable", 
					new String[]{"upperlimit", "lowerlimit"}, 
					"stockcode=? and isarstock=1", 
					new String[]{String.valueOf(stockcode)}, null, null, null);
			
			if (c.getCount() == 0) {
				c.close();
				c = db.query("stocktable", 
						new String[]{"upperlimit", "lowerlimit"}, 
						"stockcode=?", 
						new String[]{String.valueOf(stockcode)}, null, null, null);
			}
			
			if (c.moveToFirst()) {
				// Takes the first row holding at least one limit; null columns read as -1.
				do {
					int upperIndex = c.getColumnIndex("upperlimit");
					int lowerIndex = c.getColumnIndex("lowerlimit");
					float upper = -1f, lower = -1f;
					if (!c.isNull(upperIndex)) {
						upper = c.getFloat(upperIndex);
					}
					if (!c.isNull(lowerIndex)) {
						lower = c.getFloat(lowerIndex);
					}
					if (upper != -1 || lower != -1) {
						fl[0] = upper;
						fl[1] = lower;
						break;
					}
				} while (c.moveToNext());
			}
		}finally{
			if(c!=null)
				c.close();
		}
		return fl;
	}
	
	@Override
	public void onBackPressed() {
		SpeakManager.getInstance().speakDefault("返回");
		super.onBackPressed();
	}
	
	@Override
	protected void onEditDone() {
		// The first Done only moves focus from the lower field to the upper one.
		if (lowPriceEdit.hasFocus()) {
			SpeakManager.getInstance().speakPriorityDefault(getString(R.string.input_arradar_higher));
			highPriceEdit.requestFocus();
		} else {
			String ls = lowPriceEdit.getText().toString();
			float ldb = 0;
			String hs = highPriceEdit.getText().toString();
			float hdb = 0;
			if (ls.length() == 0 && hs.length() == 0) {
				SpeakManager.getInstance().speakDefault("至少要输入一个警戒线");
				lowPriceEdit.requestFocus();
				return ;
			}

			// An empty field becomes -1 here and is filled from the stored setting below.
			if (ls.length() == 0 && hs.length() != 0) {
				try {
					Float.valueOf(hs);
				} catch (NumberFormatException nfe) {
					SpeakManager.getInstance().speakDefault("您输入的警戒上限有错误，请重新输入");
					highPriceEdit.requestFocus();
					return ;
				}
				hdb = Float.valueOf(hs);
				ldb = -1;
			} else if (hs.length() == 0 && ls.length() != 0) {
				try {
					Float.valueOf(ls);
				} catch (NumberFormatException nfe) {
					SpeakManager.getInstance().speakDefault("您输入的警戒下限有错误，请重新输入");
					lowPriceEdit.requestFocus();
					return ;
				}
				ldb = Float.valueOf(ls);
				hdb = -1;
			} else {
				try {
					Float.valueOf(hs);
				} catch (NumberFormatException nfe) {
					SpeakManager.getInstance().speakDefault("您输入的警戒上限有错误，请重新输入");
					highPriceEdit.requestFocus();
					return ;
				}
				hdb = Float.valueOf(hs);

				try {
					Float.valueOf(ls);
				} catch (NumberFormatException nfe) {
					SpeakManager.getInstance().speakDefault("您输入的警戒下限有错误，请重新输入");
					lowPriceEdit.requestFocus();
					return ;
				}
				ldb = Float.valueOf(ls);
			}
			
			// e.g. a stored upper of 20 with only a lower of 25 entered gives hdb 20, which fails
			// the check below.
			if (ldb == -1 || hdb == -1) {
				float[] dls = queryRadarSetting();
				if (hdb == -1) {
					hdb = dls[0];
				}
				if (ldb == -1) {
					ldb = dls[1];
				}
			}
			
			// Compared only when both limits exist; a side still at -1 skips the check.
			if (ldb != -1 && hdb != -1 && hdb <= ldb) {
				SpeakManager.getInstance().speakDefault("警戒上限应大于警戒下限");
				return ;
			}
			
			SQLiteDatabase db = DMStockDbHelper.getInstance(this).getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("upperlimit", hdb);
			values.put("lowerlimit", ldb);
			// Updates every row with this code, including the unflagged rows the query can fall
			// back to.
			db.update("stocktable", values,  
					"stockcode=?", new String[]{String.valueOf(stockcode)});
			db.close();
			
			SpeakManager.getInstance().speakPriorityDefault("设置成功");
			onBackPressed();
		}
	}

	@Override
	protected void onEditPrevious() {
		// From the upper field this goes back to the lower field and repeats any text already
		// entered there; from the lower field it leaves the screen.
		if (highPriceEdit.hasFocus()) {
			lowPriceEdit.requestFocus();
			if (lowPriceEdit.length() > 0) {
				SpeakManager.getInstance().speakDefault(getString(R.string.input_arradar_lower)
					+ "您已输入[n2]" + lowPriceEdit.getText().toString());
			} else {
				SpeakManager.getInstance().speakDefault(getString(R.string.input_arradar_lower));
			}
		} else {
			onBackPressed();
		}
	}
	
}
