/*
 * Shows the live quote for one stock or market index as a spoken, touch-navigable list. onCreate
 * reads the code, name and market from the intent, chooses field labels and URL prefixes, and
 * starts a worker thread for that market. The thread stores the raw response in StockFromSH or
 * StockFromSZ and posts a message through mMessenger. MyHandler then parses the quoted,
 * comma-separated payload on the main thread and rebuilds the list. Tapping the first row repeats
 * the fetch, and the shared refreshing flag decides whether a failure closes the screen or only
 * reports it.
 */
package com.elvator.stock;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.BaseItem2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class DMStockInfo extends ListTouchFormActivity {

	/**
	 * Market codes; the fetch, result lookup and index test in this class act only on MARKET_SH
	 * and MARKET_SZ.
	 */
	public static final int MARKET_SH = 1;
	public static final int MARKET_SZ = 2;
	public static final int MARKET_CYB = 3;
	public static final int MARKET_DP = 4;
	public static final int MARKET_BJ = 5;
	public static final int MARKET_HK = 128;
	
	/**
	 * Static, so it is shared by every instance; set from the intent in onCreate and read by
	 * CheckGetResult, loadView and the refresh click.
	 */
	public static int market;
	
	/**
	 * An SH code starting "000" or an SZ code starting "399" counts as an index; for example,
	 * market 2 with "399001" gives true, and any other market gives false.
	 */
	public static boolean isMarketIndex(int market, String stockCode){
		if(market == MARKET_SH){
			return stockCode.startsWith("000");
		}
		else if(market == MARKET_SZ){
			return stockCode.startsWith("399");
		}
		return false;
	}
	
    /**
     * Labels paired by position with the parsed values in itemsValue.
     */
    private String[] itemsName;
    private String[] itemsValue;
    
    private String stockCode;
    private String stockName;
    private String stockstr;
    private GetStockInfoFromNetword fromSH;
    private GetStockInfoFromNetword fromSZ;
    
    /**
     * Written by the worker thread before it sends MSG_RF_FINISHED, then read on the main thread
     * by CheckGetResult.
     */
    private String StockFromSH;
    private String StockFromSZ;

    /**
     * The stock code is appended to these prefixes; onCreate swaps them for the s_ forms when the
     * code is an index.
     */
    private String Urlsh = "http://hq.sinajs.cn/list=sh";
    private String Urlsz = "http://hq.sinajs.cn/list=sz";
    
    /**
     * True while a user-requested refresh runs, so that a failure keeps the current screen instead
     * of finishing it.
     */
    private boolean refreshing = false;

    /**
     * Returns null for a market other than SH or SZ; the handler then treats the load as failed.
     */
    private String CheckGetResult()
    {
    	if(market == MARKET_SH)
    		return StockFromSH;
    	else if(market == MARKET_SZ)
    		return StockFromSZ;
    	else
    		return null;
    }
    
    /**
     * Takes the text between the first and last double quote and splits it on commas; for example,
     * x="a,b,c"; gives ["a","b","c"], while an empty "" pair gives null.
     */
    private String[] GetStockDetail(String RawStr)
    {
    	if(RawStr == null)
    	{
    		return null;
    	}
    	else
    	{
	    	int p1 = RawStr.indexOf("\"");
	    	int p2 = RawStr.lastIndexOf("\"");
	    	if(p2 - p1 == 1)
	    	{
	    		return null;
	    	}
	    	else
	    	{
	    		String sub = RawStr.substring(p1 + 1, p2);
	    		return sub.split(",");
	    	}
    	}
    }
    
    /**
     * Rebuilds the list with the refresh row first and then one row per field, up to the shorter
     * of the two arrays; six index labels against more values give six rows.
     */
    private void loadView()
    {
    	mItemList.clear();
    	mItemList.add(new DMStockInfoItem("刷新",""));
    	
    	int count = 0;
    	
        if(itemsName.length < itemsValue.length)
        {
        	count = itemsName.length;
        }else
        {
        	count = itemsValue.length;
        }
    	for(int i = 0; i < count;i++)
    	{
    		// For an index, the value at position 4 is multiplied by 100; a value that is not an
    		// integer, such as "12.5", is left unchanged.
    		if(isMarketIndex(market, stockCode) && i == 4){
    			try{
	    			long value = Long.valueOf(itemsValue[i]) * 100;
	    			itemsValue[i] = String.valueOf(value);
	    		} catch(NumberFormatException e){
	    			
	    		}
    		}
    		mItemList.add(new DMStockInfoItem(itemsName[i], itemsValue[i]));
    	}
    	mListAdapter.notifyDataSetChanged();
    	// Selection returns to the refresh row after each load.
    	mListView.selectPosition(0);
    }

    AdapterView.OnItemClickListener DMStockInfoItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        	// Only row 0 acts; the prompt is spoken before the refreshing check, so repeated taps
        	// speak again but start no second thread.
        	if(position == 0 )
        	{        		
        		SpeakManager.getInstance().speakPriorityDefault("正在刷新");
        		if(refreshing) return;
        		refreshing = true;
        		
        		// The static market field names the market that was last loaded, so this picks
        		// it. A new thread is created because a Thread cannot be started
        		// twice.
        		if(market == MARKET_SH){
        			// Both cached responses are cleared before the new request.
        			StockFromSH = null;
        			StockFromSZ = null;
        			
        			fromSH = new GetStockInfoFromNetword(Urlsh + stockCode, DMStockInfo.MARKET_SH, mMessenger);
        			market = MARKET_SH;
        			fromSH.start();
        		}
        		
        		// This is not an else branch, but after the SH branch market is still SH, so at
        		// most one fetch starts per tap.
        		if(market == MARKET_SZ){
        			StockFromSH = null;
        			StockFromSZ = null;
        			fromSZ = new GetStockInfoFromNetword(Urlsz + stockCode, DMStockInfo.MARKET_SZ, mMessenger);
	            	market = MARKET_SZ;
	            	fromSZ.start();
        		}	
        	} 

		}
	};
	
	/**
	 * After a refresh it announces completion and clears the flag; on the first load it announces
	 * entry, naming the index when the code is one.
	 */
	private void speakEnter()
	{
		if(refreshing){
			refreshing = false;
			SpeakManager.getInstance().speakPriorityDefault("刷新完成");
			return;
		}
		if(!isMarketIndex(market, stockCode)){
			SpeakManager.getInstance().speakPriorityDefault(getString(R.string.loadfinish) + "进入" + getString(R.string.stockdetailed));
		}
		else{
			SpeakManager.getInstance().speakDefault(getString(R.string.loadfinish) + "进入" + stockName + "详细信息界面");
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LevelInfo info = new LevelInfo(null, DMStockInfoItemClickListener, null, null);
        info.setStrings(getString(R.string.stockinfo_view),
                getString(R.string.stockinfo_view) + "，该界面是个列表界面，第一项为刷新项,其余项为股票每一个信息项，选中点击第一项，刷新当前股票信息，选中其余项，播报相应的信息");
        notifyNewLevelEnter(this, info);
        
        // The extras must carry "stockcode", "stockname" and "market"; a missing bundle fails
        // here.
        Bundle bundle = getIntent().getExtras();

        stockCode = bundle.getString("stockcode");
        stockName = bundle.getString("stockname");
        market = bundle.getInt("market");
        if(!isMarketIndex(market, stockCode)){
        	// The stock layout has 32 labels; any extra response fields beyond them are dropped by
        	// loadView.
        	itemsName = new String[] { "股票名称", "今日开盘价",  "昨日收盘价" , "当前价格", "今日最高价",  "今日最低价", "竞买价", "竞卖价", "成交量（股）" , "成交金额（元）","买一申请股", "买一报价", "买二申请股", "买二报价", "买三申请股", "买三报价", "买四申请股", "买四报价", "买五申请股", "买五报价", "卖一申报股", "卖一报价", "卖二申报股", "卖二报价",  "卖三申报股", "卖三报价", "卖四申报股","卖四报价", "卖五申报股", "卖五报价" , "日期", "时间" };
        	fromSH = new GetStockInfoFromNetword(Urlsh + stockCode, DMStockInfo.MARKET_SH, mMessenger);
        	fromSZ = new GetStockInfoFromNetword(Urlsz + stockCode, DMStockInfo.MARKET_SZ, mMessenger);
        }
        else{
        	itemsName = new String[] { "指数名称", "当前点数", "涨跌额", "涨跌率（%）",  "成交量（手）", "成交额（万元）"};
        	// These prefixes are replaced before the threads are built; the refresh click reads
        	// the same fields, so it also fetches the index form.
        	Urlsh = "http://hq.sinajs.cn/list=s_sh";
            Urlsz = "http://hq.sinajs.cn/list=s_sz";
            fromSH = new GetStockInfoFromNetword(Urlsh + stockCode, DMStockInfo.MARKET_SH, mMessenger);
        	fromSZ = new GetStockInfoFromNetword(Urlsz + stockCode, DMStockInfo.MARKET_SZ, mMessenger);
        }
        
        // Only the matching thread starts; for any other market no fetch runs and the list is
        // never filled.
        switch (market) {
		case MARKET_SH:
			fromSH.start();
			break;
    	case MARKET_SZ:
			fromSZ.start();
			break;
		}

        SpeakManager.getInstance().speakPriorityDefault(getString(R.string.loading));
    }

    /**
     * Performs one HTTP GET on its own thread and reports the result by sending a message through
     * the given Messenger.
     */
    class GetStockInfoFromNetword extends Thread
    {
        private String urlstr;
        private Messenger mMessenger;
        public static final int MSG_RF_FAILED = 2;
        public static final int MSG_RF_FINISHED = 1;
        private int market;
        public GetStockInfoFromNetword(String urlstr, int market, Messenger mMessenger) {
            this.urlstr = urlstr;
            this.market = market;
            this.mMessenger = mMessenger;
        }

        /**
         * Appends a log to a file on external storage when it can be opened, and otherwise skips
         * logging. It reads the body as GB2312 and joins the lines without separators.
         */
        @Override
        public void run() {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            PrintWriter pw = null;
            StringBuffer stringBuffer = new StringBuffer();
            // One Message per run, sent at most once from the success or failure branches.
            Message msg = Message.obtain();
            try {
            	 	try {
            	 		pw = new PrintWriter(new FileWriter("/sdcard/股票测试.txt", true));
            	 	} catch (Exception e) {
            	 		pw = null;
            	 	}
	                URL url = new URL(urlstr);
	                if (pw != null) pw.append("urlstr:" + urlstr + "\n");
	                connection = (HttpURLConnection) url.openConnection();
	                if (connection != null) {
	                    connection.setConnectTimeout(5000);
	                    connection.setReadTimeout(5000);
	                    connection.setUseCaches(false);
	                    connection.setRequestProperty("Accept-Charset", "GB2312");
	                    int respCode = connection.getResponseCode();
	                    if (pw != null) pw.append("respCode:" + respCode + "\n");
	                    if (respCode == 200) {
	                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "GB2312"));
	                        String line;
	                        while ((line = reader.readLine()) != null) {
	                            stringBuffer.append(line);
	                        }
	                        reader.close();
			            	switch (market) {
							case MARKET_SH:
								StockFromSH = stringBuffer.toString();
								break;
	                    	case MARKET_SZ:
								StockFromSZ = stringBuffer.toString();
								break;
							}
	                    	msg.what = MSG_RF_FINISHED;
	                    	mMessenger.send(msg);
	                    } else {
	                    	msg.what = MSG_RF_FAILED;
	                    	mMessenger.send(msg);
	                    }
	                } else {
		            	msg.what = MSG_RF_FAILED;
		            	mMessenger.send(msg);
                	}
                connection.disconnect();
            } catch (Exception e) {
            	if(pw != null){
            		e.printStackTrace(pw);
            	}
            	if(refreshing){
            		SpeakManager.getInstance().speakPriorityDefault("更新失败,");
            		refreshing = false;
            	}
            	else{
		            SpeakManager.getInstance().speakPriorityDefault("加载失败,");
		            finish();
            	}
            	e.printStackTrace();
            }
            finally{
            	try{
            		if (reader != null) reader.close();
            	}
            	catch(Exception e){
            	}
            	if (connection != null) connection.disconnect();
            	try{
	            	pw.flush();
	    			pw.close();
            	}
            	catch(Exception e){
            		
            	}
            }
        }
    }

    /**
     * Created during activity construction, so its messages are handled on the main thread's
     * looper.
     */
    @SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GetStockInfoFromNetword.MSG_RF_FAILED:
            	SpeakManager.getInstance().speakPriorityDefault("加载失败,");
            	// A failed refresh keeps the current list on screen; a failed first load closes
            	// the screen.
            	if(refreshing){
            		refreshing = false;
            	}
            	else{
            		finish();
            	}
            	break;
            case GetStockInfoFromNetword.MSG_RF_FINISHED:
            	stockstr = CheckGetResult();
            	// A null parse result finishes the activity, even during a refresh.
            	itemsValue = GetStockDetail(stockstr);
            	if(itemsValue != null){
            		speakEnter();
            		loadView();
            	}
            	else{
            		SpeakManager.getInstance().speakPriorityDefault("加载失败,");
            		finish();
            	}
            	break;

            }
        }
    }

    /**
     * A list row: name is shown as the item and value as its description, and both are joined with
     * the "[n2]" marker for speech.
     */
    public static class DMStockInfoItem extends BaseItem2 {
		String name;
		String value;
		
		public DMStockInfoItem(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
    	@Override
    	protected String getDescription() {
    		return this.value;
    	}

    	@Override
    	protected String getItem() {
    		return this.name;
    	}

    	@Override
		protected String getSpeakString() {
    		return this.name + "[n2]" + this.value;
    	}
    }

    /**
     * Initialized at construction, before onCreate passes it to the worker threads.
     */
    Messenger mMessenger = new Messenger(new MyHandler());
}
