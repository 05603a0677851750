/*
 * Draws a closing-price line chart with time running down the view and price running across it,
 * and lets the user select one node by dragging a finger or by calling movePoint, then speaks that
 * node's prices. initKLineData stores the list, finds the close range and asks for a redraw.
 * onDraw then sets pointWidth, pointHeight and pointCount, which movePoint, onTouchEvent and
 * reportContent rely on, so selection stays inert until the first draw after loading. The selected
 * index choose is shared by drawing, stepping and speech. Touch events, and hover events converted
 * while touch exploration is on, are also recorded into static point lists for a swipe check that
 * can finish the hosting Activity.
 */
package com.elvator.stock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.DeviceInfo;
import com.elvator.common.HoverEventHelper;
import com.elvator.common.SpeakManager;
import com.elvator.common.TouchPoint;
import com.elvator.common.Util2;
import com.elvator.stock.bean.KLineNode;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.EmMarketUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMStockKLineView extends View implements DMStockKLineActivity.KLineDisplayView {

	private Paint paint = new Paint(), paint1 = new Paint();
	private List<KLineNode> KLineList;
	/**
	 * Only the three-argument constructor sets emMarket and classify; getDoubleToStr uses them to
	 * pick how many decimal places the axis labels show.
	 */
	private int  emMarket;
	private EmClassifyEnum classify;
	private double maxClose, minClose, disClose;
	/**
	 * Index of the selected node in KLineList; -1 means no selection, and drawPoint then draws
	 * nothing.
	 */
	private int choose = -1;
	private int width, height; // View的宽高
	private float pointWidth; // 每个点的宽度
	private float pointHeight; // 每个点的高度
	/**
	 * Copied from KLineList.size() in onDraw, so it stays 0 until the first draw after loading.
	 */
	private int pointCount = 0;
	private boolean loadSuccess = false;
	private int kLineType;
	private boolean isMarketIndex;//是否是指数
	/**
	 * Serves both as the radius of the selection dot and as the minimum vertical drag, in pixels,
	 * before a new node is picked.
	 */
	static final int Y_POINT_MARGIN = 5;
	
	private Activity context;

	public DMStockKLineView(Context context, AttributeSet attributeSet, int deStyle) {
		super(context, attributeSet, deStyle);
		// The cast requires an Activity context and throws ClassCastException otherwise; the
		// Activity is finished when a left swipe is recognised.
		this.context = (Activity) context;
	}

	public DMStockKLineView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = (Activity) context;
	}
	
	public DMStockKLineView(Context context,int emMarket, EmClassifyEnum classify) {
		super(context);
		this.context = (Activity) context;
		this.emMarket = emMarket;
		this.classify = classify;
	}

	/**
	 * 记录是否碰到过屏幕
	 */
	protected static boolean gotPressEvent;
	 /*
	 * 记录手势开始和结束时的坐标
	 */
	protected static float startX, startY, endX, endY;
	 /*
	 * 记录手势开始和结束时的事件时刻
	 */
	protected static long startTime, endTime;

	/**
	 * 目前采用了TouchEvent来识别手势, 相应的一些参数
	 */
	
	/* 保存第一根手指点击屏幕后的坐标点 */
	protected static List<TouchPoint> points = new ArrayList<TouchPoint>();
	
	/* 保存第二根手指点击屏幕后的坐标点 */
	protected static List<TouchPoint> point2s = new ArrayList<TouchPoint>();
	
	/**
	 * 是否准备好了识别手势
	 */
	protected static boolean gesturePrepared = false;

	/**
	 * 
	 * initKLineData(初始化k线数据).
	 */
	@Override
	public void initKLineData(List<KLineNode> KLineList, int kLineType, boolean bindex) {
		this.KLineList = KLineList;
		this.kLineType=kLineType;
		// Zero marks minClose as unset, so the first close becomes the minimum; e.g. closes 10.2,
		// 9.8, 10.5 give maxClose 10.5, minClose 9.8 and disClose 0.7.
		maxClose = 0;
		minClose = 0;
		// Keeps the old selection within the new list; an empty list turns it into -1.
		if (choose >= KLineList.size()) {
			choose = KLineList.size() - 1;
		}
		for (int i = 0; i < KLineList.size(); i++) {
			KLineNode KLineNode = KLineList.get(i);
			if (KLineNode.getClose() > maxClose) {
				maxClose = KLineNode.getClose();
			}
			if (KLineNode.getClose() < minClose || minClose == 0) {
				minClose = KLineNode.getClose();
			}
		}
		disClose = maxClose - minClose;
		paint.setColor(Color.RED);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);

		paint1.setColor(Color.BLUE);
		paint.setStyle(Style.FILL);
		this.isMarketIndex= bindex;
		// loadSuccess gates the chart part of onDraw, movePoint and drag selection.
		loadSuccess = true;
		invalidate();
	};
	
	/**
	 * 
	 * movePoint(移动位置)
	 *
	 * @param left 是否向左移动
	 */
	@Override
	public void movePoint(boolean left) {
		if(!loadSuccess){
			SpeakManager.getInstance().speakDefault("数据更新中，请稍候");
			return;
		}
		
		// pointCount and height come from the last onDraw, so no step happens before the first
		// draw.
		if (pointCount > 0 && height > 0) 
		{
			if(left)
			{
				// Moving left steps to an earlier node, which is drawn higher up the view.
				if(choose>0)
				{
					choose--;
					// currentY follows the new node's row so a drag must move more than
					// Y_POINT_MARGIN away before reselecting; e.g. choose 10 of 50 nodes with
					// height 1000 gives 200.
					currentY = (int) ((float) choose / pointCount * height);
					invalidate();
					Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				}
			}
			else
			{
				if(choose<pointCount-1)
				{
					choose++;
					currentY = (int) ((float) choose / pointCount * height);
					invalidate();
					Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);
		height = getHeight();
		width = getWidth();
		// Integer division, e.g. a width of 1080 gives 135.
		pointWidth = width / 8;
		
		paint.setColor(Color.GRAY);
		// Gray lines sit at 2 to 6 pointWidth; the price band maps minClose to 2.5 and maxClose to
		// 5.5 pointWidth, so one pointWidth equals one step of price.
		float left = pointWidth * 2;
		canvas.drawLine(left, 0, left, height, paint);
		canvas.drawLine(left + pointWidth, 0, left + pointWidth, height, paint);
		canvas.drawLine(left + pointWidth * 2, 0, left + pointWidth * 2, height, paint);
		canvas.drawLine(left + pointWidth * 3, 0, left + pointWidth * 3, height, paint);
		canvas.drawLine(left + pointWidth * 4, 0, left + pointWidth * 4, height, paint);

		if (!loadSuccess) {
			return;
		}

		pointCount = KLineList.size();
		// Spreads rows so the first node sits on the top edge and the last on the bottom edge.
		pointHeight = (float) height / (pointCount - 1);
		paint.setColor(Color.BLACK);
		paint.setTextSkewX(-0.25f);
		
		// y轴刻度的间隔
		double step = disClose / 3;
		// A near-flat range is widened to 0.03 so the later divisions by disClose never use zero;
		// this overwrites disClose until the next initKLineData.
		if (step < 0.01) {
			disClose = 0.03f;
			step = 0.01f;
		}
		Matrix matrix = new Matrix();
		double drawYVal;
		float width;
		float x;
		
		// 旋转基点按 minClose±step/8 的文字宽度计算
		//绘制y轴的第一个数
		x=left+2;
		// Each label sits on grid line k at minClose + (k - 1/2) times step, for k from 0 to 4;
		// e.g. minClose 9.8 and step 0.2 give 9.7, 9.9, 10.1, 10.3 and 10.5. Each is rotated 90
		// degrees about its own anchor so it reads along its line.
		width = paint.measureText(getDoubleToStr(minClose - step / 8));
		drawYVal=minClose-step / 2;
		matrix.setRotate(90, x, height - 2 - width);
		canvas.setMatrix(matrix);
		canvas.drawText(getDoubleToStr(drawYVal), x, height - 2 - width, paint);
		
		//绘制第二个数
		x=left+pointWidth*1+2;
		width = this.paint.measureText(getDoubleToStr(minClose + step / 8));
		drawYVal=minClose+step / 2;
		matrix.setRotate(90, x, height - 2 - width);
		canvas.setMatrix(matrix);
		canvas.drawText(getDoubleToStr(drawYVal), x, height - 2 - width, paint);
		
		//绘制第三个数
		x=left+pointWidth*2+2;
		width = this.paint.measureText(getDoubleToStr(minClose + step / 8));
		drawYVal=minClose+3*step/2;
		matrix.setRotate(90, x, height - 2 - width);
		canvas.setMatrix(matrix);
		canvas.drawText(getDoubleToStr(drawYVal), x, height - 2 - width, paint);
		
		//绘制第四个数
		x=left+pointWidth*3+2;
		width = this.paint.measureText(getDoubleToStr(minClose + step / 8));
		drawYVal=minClose+5*step/2;
		matrix.setRotate(90, x, height - 2 - width);
		canvas.setMatrix(matrix);
		canvas.drawText(getDoubleToStr(drawYVal), x, height - 2 - width, paint);
		
		//绘制第五个数
		x=left+pointWidth*4+2;
		width = this.paint.measureText(getDoubleToStr(minClose + step / 8));
		drawYVal=minClose+step*7/2;
		matrix.setRotate(90, x, height - 2 - width);
		canvas.setMatrix(matrix);
		canvas.drawText(getDoubleToStr(drawYVal), x, height - 2 - width, paint);
		
		// Drops the rotation so the chart and the selected point are drawn upright.
		canvas.setMatrix(null);
		
		if(this.kLineType==R.string.kline_minute){
			drawMinute(canvas);
		}
		
		drawKLine(canvas);
		drawPoint(canvas);
	}
	
	private String getDoubleToStr(double dNum)
	{
		// Builds a MessageFormat pattern with one optional digit per decimal place, e.g. 2 places
		// give {0,number,#.##}, so 12.456 prints as 12.46 and 12.5 as 12.5.
		int decimalPlaces=EmMarketUtils.getDecimalPlaces(EmMarketUtils.getEmMarketStockDataRatio(emMarket, classify));
		StringBuilder strBuilder= new StringBuilder("{0,number,#.");
		for(int i=0;i<decimalPlaces;i++)
		{
			strBuilder.append("#");
		}
		strBuilder.append("}");
		String pattern= strBuilder.toString();
		
		return MessageFormat.format(pattern,dNum);
	}
	
	/**
	 * Returns the spoken unit together with the sentence end: points for an index, yuan otherwise.
	 */
	private String getUnit()
	{
		String unit="";
		if(this.isMarketIndex)
		{
			unit="点。";
		}
		else
		{
			unit="元。";
		}
		return unit;
	}

	/**
	 * Marks the selected node with a dot in the price band and lists its date, close and volume
	 * right-aligned in the top right, 15 pixels apart; this.width is the view width, because the
	 * local width holds the text width.
	 */
	private void drawPoint(Canvas canvas) {
		if (choose < 0) {
			return;
		}
		paint.setColor(Color.RED);
		float left = (float) ((KLineList.get(choose).getClose() - minClose) / disClose);
		canvas.drawCircle((pointWidth * 3) * left + pointWidth * 2 + pointWidth / 2, choose * pointHeight, Y_POINT_MARGIN, paint);
		String date=KLineList.get(choose).getDate();
		float width = paint.measureText(date);
		float top = paint.descent() + 15;
		canvas.drawText(date, this.width - width, top, paint);

		StringBuilder str = new StringBuilder();
		str.append("close:").append(KLineList.get(choose).getClose());
		width = paint.measureText(str.toString());
		top += 15;
		canvas.drawText(str.toString(), this.width - width, top, paint);

		str.setLength(0);
		str.append("vol:").append(KLineList.get(choose).getVolume());
		width = paint.measureText(str.toString());
		top += 15;
		canvas.drawText(str.toString(), this.width - width, top, paint);
	}

	/**
	 * For minute data, draws a gray line and label at each row whose date ends in one of the
	 * listed four-digit session times; a date shorter than four characters makes substring throw.
	 */
	private void drawMinute(Canvas canvas) {
		paint.setColor(Color.GRAY);
		Map<String, String> times = new HashMap<String, String>();
		times.put("0930", "09:30");
		times.put("1030", "10:30");
		times.put("1130", "11:30");
		times.put("1300", "13:00");
		times.put("1400", "14:00");
		times.put("1500", "15:00");
		for (int i = 0; i < KLineList.size(); i++) {
			String str = KLineList.get(i).getDate();
			String t = str.substring(str.length() - 4);
			if (times.containsKey(t)) {
				canvas.drawLine(pointWidth * 1, i * pointHeight, pointWidth * 6, i * pointHeight, paint);
				canvas.drawText(times.get(t), pointWidth * 1, i * pointHeight - 2, paint);
			}
		}
	}

	/**
	 * Joins each pair of neighbouring closes with a red segment from row i to row i+1, using the
	 * same price-to-x mapping as drawPoint; a single node draws no segment.
	 */
	private void drawKLine(Canvas canvas) {
		double pre = (KLineList.get(0).getClose() - minClose) / disClose;
		float left = pointWidth * 2;
		float pre_left = (float) (pre * (pointWidth * 3) + left + pointWidth / 2);
		paint.setColor(Color.RED);
		for (int i = 0; i < pointCount - 1; i++) {
			double left1 = (KLineList.get(i + 1).getClose() - minClose) / disClose;
			float left2 = (float) (left1 * (pointWidth * 3) + pointWidth * 2 + pointWidth / 2);
			canvas.drawLine(pre_left, i * pointHeight, left2, (i + 1) * pointHeight, paint);
			pre_left = left2;
		}
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {
		// Under touch exploration, hover events stand in for touches, so they are converted and
		// sent through onTouchEvent, and the converted copy is recycled afterwards; otherwise
		// hover is simply consumed.
		if (SpeakManager.getInstance().isTouchExplorationActive()) {
			MotionEvent tmpEvent = HoverEventHelper.convertHoverToTouch(event);
			boolean result = onTouchEvent(tmpEvent);
			tmpEvent.recycle();
			return result;
		}
		return true;
	}
	
	
	/**
	 * Y of the last drag position that changed the selection; -1 until the first one.
	 */
	int currentY = -1;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getAction is not masked, so the pointer-2 cases match only the second pointer's down and
		// up events.
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			prepareForGesture(event);
			break;
		case MotionEvent.ACTION_UP:
			addForGesture(event, true);
			// 识别到手势码 258 时关闭界面
			if (DeviceInfo.checkGesture(points, point2s) == DeviceInfo.GESTURE_LEFT) {
				context.finish();
			}
			break;
		case MotionEvent.ACTION_POINTER_2_DOWN:
			addForGesture(event, false);
			break;
		case MotionEvent.ACTION_POINTER_2_UP:
			addForGesture(event, false);
			break;
		case MotionEvent.ACTION_MOVE:
			addForGesture(event, false);
			if(!loadSuccess){
				SpeakManager.getInstance().speakDefault("数据更新中，请稍候");
				return true;
			}
			// Maps drag height to an index and then steps back one; e.g. height 1000, 50 nodes and
			// y 300 give 15, then 14.
			int trackY = (int) (event.getY());
			if (trackY <= height) {
				if (Math.abs(trackY - currentY) > Y_POINT_MARGIN) {
					choose = (int) ((trackY / (float) height) * pointCount);
					if(choose>0)
					{
						choose--;
					}
					reportContent();
					currentY = trackY;
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP: // 两根手指松开时, 那么也会从point2s中删除一个
			// Drops the last recorded sample from each list when more than one exists, then
			// records the current event and falls through to default.
			if (points.size() > 1) {
				points.remove(points.size() - 1);
			}
			if (point2s.size() > 1) {
				point2s.remove(point2s.size() - 1);
			}
			addForGesture(event, true);
		default:
			break;
		}
		return true;
	}
	
	/**
	 * 这是一个累加坐标点的函数.
	 * @param event
	 * @param calculate 是否立即开始计算
	 */
	protected void addForGesture(MotionEvent event, boolean calculate) {
		// 记录手势结束时的坐标和时间
		endX = event.getX(0);
		endY = event.getY(0);
		endTime = event.getEventTime();

		// Each call adds pointer 0 to points, and a second pointer, when present, also adds to
		// point2s.
		if (event.getPointerCount() == 1) {
			points.add(new TouchPoint((int) endX, (int) endY, endTime));
		} else if (event.getPointerCount() >= 2) {
			points.add(new TouchPoint((int) endX, (int) endY, endTime));
			point2s.add(new TouchPoint((int) event.getX(1), (int) event.getY(1), event.getEventTime()));
		}
		
		// A final sample clears the prepared flags but keeps the lists for checkGesture.
		if (calculate) {
			gotPressEvent = false;
			gesturePrepared = false;
		}
	}
	
	/**
	 * 这是一个初始化的函数，即准备好对手势的识别
	 * 
	 * @param event
	 */

	protected void prepareForGesture(MotionEvent event) {
		// Starts a new gesture by resetting both static lists, which all instances share, and
		// seeding them with the down position, so samples from an earlier gesture never reach
		// checkGesture.
		startX = event.getX(0);
		startY = event.getY(0);
		startTime = event.getEventTime();

		points.clear();
		points.add(new TouchPoint((int) startX, (int) startY, startTime));
		gotPressEvent = true;
		gesturePrepared = true;

		point2s.clear();
		if (event.getPointerCount() > 1) {
			point2s.add(new TouchPoint((int) event.getX(1), (int) event.getY(1), startTime));
		}
	}
	
	/**
	 * 
	 * reportContent(语音报出具体信息).
	 */

	@Override
	public void reportContent() {
		// Bounds come from pointCount set by the last draw.
		if (choose < 0 || choose > pointCount - 1) {
			return;
		}

		KLineNode kLineNode = KLineList.get(choose);
		StringBuffer str = new StringBuffer();
		// Speaks the close, open, high and low, each with its unit, then the volume, then a time
		// whose detail depends on kLineType.
		str.append("[n2]").append(kLineNode.getClose()).append(getUnit());
		str.append("开盘价[n2]").append(kLineNode.getOpen()).append(getUnit());
		str.append("最高价[n2]").append(kLineNode.getHigh()).append(getUnit());
		str.append("最低价[n2]").append(kLineNode.getLow()).append(getUnit());
		str.append("成交量[n2]").append(kLineNode.getVolume()).append("。");
		
		// Minute bars give hour and minute; 5 to 60 minute bars add the day; all other types give
		// year, month and day.
		if (kLineType == R.string.kline_minute){
			str.append(kLineNode.getHour()).append("点").append(kLineNode.getMinute()).append("分。");
		}else if(kLineType==R.string.kline_5min
				||kLineType==R.string.kline_15min
				||kLineType==R.string.kline_30min
				||kLineType==R.string.kline_60min){
			str.append(kLineNode.getDay()).append("日").append(kLineNode.getHour()).append("点").append(kLineNode.getMinute()).append("分。");
		}else{
			str.append(kLineNode.getYear()).append("年").append(kLineNode.getMonth()).append("月");
			str.append(kLineNode.getDay()).append("日");
		}
		
		SpeakManager.getInstance().speakDefault(str.toString());
	}
}
