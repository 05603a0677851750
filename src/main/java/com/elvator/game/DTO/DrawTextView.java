/*
 * A TextView that draws shapes on top of its normal text. Over it goes a rounded rectangle inset
 * 10 px, then a black horizontal midline, and, when showText is set, a title and subtitle centred
 * in the upper and lower halves. The rectangle is filled with the red, green and blue channels
 * only when useColor is set. While touch exploration is active, hover events are turned into touch
 * events. This lets the listeners given to setListener or setClickListener react under a screen
 * reader as they would to a direct touch.
 */
package com.elvator.game.DTO;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.HoverEventHelper;
import com.elvator.common.SpeakManager;

public class DrawTextView extends TextView {
	
	/**
	 * 0–255 channel values, used with full alpha as the fill colour only when useColor is true.
	 */
	private int red;
	private int green;
	private int blue;
	
	private View.OnTouchListener touchListener = null;
	private View.OnClickListener clickListener = null;
	
	private boolean useColor = false;
	private boolean showText = false;
	
	public DrawTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DrawTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3);
        // Without useColor only the outline is drawn, so the text and midline stay visible.
        if (useColor) {
        	paint.setARGB(255, red, green, blue);
        } else {
        	paint.setStyle(Paint.Style.STROKE);
        }
        
        // Canvas size, not the view's padding, decides the layout, so the shapes span the whole
        // canvas.
        int height = canvas.getHeight();
        int width = canvas.getWidth();
        
        // Inset of 10 px on each side with corner radii of 10, e.g. a 200×100 canvas gives the
        // rectangle (10,10)-(190,90).
        RectF rectF = new RectF(10, 10, width - 10, height - 10);// 设置个新的长方形
        canvas.drawRoundRect(rectF, 10, 10 ,paint);//第二个参数是x半径，第三个参数是y半径
        
        paint.setColor(Color.BLACK);
        // The midline reuses the current style and its stroke width of 3, with only the colour
        // changed to black.
        canvas.drawLine(10, height / 2, width - 10, height / 2, paint);
        if (showText) {
        	paint.setColor(Color.BLACK);
        	paint.setStrokeWidth(2);
        	paint.setTextSize(35);
        	float textWidth = paint.measureText(title);// 计算出字的宽度 
        	// Centres the text horizontally: width 400 and textWidth 120 give x = 140. The title
        	// baseline sits at a quarter of the height and the subtitle at three quarters, one in
        	// each half split by the midline.
        	float x = (width-textWidth) / 2;// 获取起始位置
        	canvas.drawText(title, x, height / 4, paint);
        	
        	textWidth = paint.measureText(subtitle);// 计算出字的宽度 
        	x = (width-textWidth) / 2;// 获取起始位置
        	canvas.drawText(subtitle, x, height * 3 / 4, paint);
        }
    }
	
	private String title, subtitle;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onHoverEvent(MotionEvent event) {
		// The converted event is sent through this view's own onTouchEvent so the listeners see
		// it, then it is recycled because it was made only for this call. When exploration is off,
		// the hover is consumed by returning true and does nothing.
		if(SpeakManager.getInstance().isTouchExplorationActive())
		{
			MotionEvent motionEvent = HoverEventHelper.convertHoverToTouch(event);
			boolean ret = onTouchEvent(motionEvent);
			motionEvent.recycle();
			return ret;
		}
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch listener takes over completely: its return value is used and TextView's own
		// handling is skipped. Without one, the click listener fires on every touch event passed
		// here, and default handling then runs as well.
		if(touchListener != null)
		{
			return touchListener.onTouch(this, event);
		}
		else if(clickListener != null)
		{
			clickListener.onClick(this);
		}
		return super.onTouchEvent(event);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setListener(View.OnTouchListener listener)
	{
		this.touchListener = listener;
	}
}
