/*
 * Draws a page-curl effect in which one corner of the current page is folded back toward a touch
 * point, revealing the next page underneath. Each onDraw call recomputes the fold geometry from
 * touchPoint and the chosen corner in calcPoints, then paints four layers in a fixed order: the
 * flat current page, the revealed next page, the shadows beside the flap, and the mirrored back of
 * the flap. The layers share the pagePath and foldPath fields and the foldRotation angle, so each
 * step depends on the ones before it. touchPoint follows the finger while dragging; otherwise a
 * Scroller animates it, and computeScroll copies its position back each frame.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Scroller;

public class PageCurlView extends View {
	// 页面宽高
	private int viewWidth = 480;
	private int viewHeight = 800;

	// 拖角点
	private int cornerX = 0;
	/**
	 * Always either 0 or the page width/height once setCornerForTouch has run; calcPoints measures
	 * every fold point relative to this corner.
	 */
	private int cornerY = 0;
	
	/**
	 * frontBitmap is the current page, drawn both flat and mirrored as the flap's back; backBitmap
	 * is the page revealed under the fold.
	 */
	Bitmap frontBitmap=null;
	Bitmap backBitmap=null;

	/**
	 * Moved by setTouchPoint and computeScroll, and calcPoints can pull it back toward the corner
	 * so the fold stays inside the page.
	 */
	PointF touchPoint = new PointF(); 
	PointF foldStart = new PointF(); // 拖动线，起点
	PointF foldControl = new PointF(); // 拖动线,控制点
	PointF foldMidA = new PointF(); // 拖动线A，曲线中点
	PointF foldEndA = new PointF(); // 拖动线，终点A
	PointF foldEndB = new PointF(); // 拖动线，终点B
	PointF foldControlB = new PointF(); // 拖动线,控制点B
	PointF foldMidB = new PointF(); // 拖动线B，曲线中点
	PointF foldEndC = new PointF(); // 拖动线，终点C

	float midX; // 拖动线，中心点
	float midY;
	float foldLength; // 拖动线，拖动长度
	/**
	 * Recomputed from the page size at each draw; used as the length of the rotated shadow strips so
	 * they span the page.
	 */
	float viewDiagonal = (float) Math.hypot(viewWidth, viewHeight);
	float foldRotation; // 拖动线， 旋转角度
	/**
	 * Picks which side each shadow gradient is placed on and which way it faces, throughout the
	 * draw methods.
	 */
	boolean diagonalCorner; // 拖角为左下角或右上角

	// 3x3 变换矩阵的数值
	float[] colorMatrixValues = { 0, 0, 0, 0, 0, 0, 0, 0, 1.0f };

	ColorMatrixColorFilter shadowFilter;
	// 折线部分的阴影颜色
	int[] foldShadowColors;
	// 背面预览部分的阴影颜色
	int[] backShadowColors;

	/**
	 * Built in drawBackPage from the two fold curves and the corner; drawFoldEdgeShadow,
	 * drawCurlShadow and drawFrontPage then read it as a clip, so it must be rebuilt first in
	 * every frame.
	 */
	private Path pagePath = new Path(); // 推动面 Path定义；
	/**
	 * Scratch polygon that drawFoldEdgeShadow, drawCurlShadow and drawFrontPage each reset and
	 * refill before clipping with it.
	 */
	private Path foldPath = new Path(); // 拖动线 Path定义；

	GradientDrawable innerFoldShadowLeft; // 折线左边的阴影
	GradientDrawable innerFoldShadowRight; // 折线右边的阴影
	GradientDrawable outerFoldShadowLeft; // 折叠区域的阴影，这是底部的那一长条阴影
	GradientDrawable outerFoldShadowRight;

	GradientDrawable backShadowRight; // 背面，预览页面的阴影
	GradientDrawable backShadowLeft; // 背面，预览页面的阴影
	GradientDrawable backShadowBottom;
	GradientDrawable backShadowTop;

	Scroller scroller;	 // 自动翻页的滚动控制
	Paint shadowPaint;
	Matrix pageMatrix; //页面矩阵，也称作为位图矩阵
	
	@SuppressLint("NewApi")
	public PageCurlView(Context context) {
		super(context);

		initShadowDrawables();

		shadowPaint = new Paint();
		shadowPaint.setStyle(Paint.Style.FILL); //画笔样式为填充

		ColorMatrix cMatrix = new ColorMatrix();
		cMatrix.set(new float[] { 0.55f, 0, 0, 0, 80.0f, 0, 0.55f, 0, 0, 80, 0,
				0, 0.55f, 0, 80, 0, 0, 0, 0.2f, 0 });

		shadowFilter = new ColorMatrixColorFilter(cMatrix);
		pageMatrix = new Matrix();
		scroller = new Scroller(getContext());
		
		// Starts slightly off the default corner (0,0) so that cornerX - midX and cornerY - midY
		// in calcPoints are not zero.
		touchPoint.x = 0.01f;
		touchPoint.y = 0.01f; 
		
		// Forces software rendering for this view, so the path clipping with DIFFERENCE and
		// INTERSECT runs on a software canvas.
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * 计算曲线端点，四个关键点，还有两个线段的交叉点
	 */
	private void calcPoints() {

		// The fold line is the perpendicular bisector of the segment from the corner to the touch
		// point, and this is its midpoint.
		midX = (touchPoint.x + cornerX) / 2;
		midY = (touchPoint.y + cornerY) / 2;

		// foldControl is where that bisector meets the horizontal page edge through the corner,
		// and foldControlB is where it meets the vertical edge. For a 480x800 page with corner
		// (480,800) and touch (400,700): mid is (440,750), foldControl.x = 440 - 50²/40 = 377.5
		// and foldControlB.y = 750 - 40²/50 = 718.
		foldControl.x = midX - (cornerY - midY) * (cornerY - midY)
				/ (cornerX - midX);
		foldControl.y = cornerY;

		foldControlB.x = cornerX;
		foldControlB.y = midY - (cornerX - midX) * (cornerX - midX)
				/ (cornerY - midY);

		// Places the curve start half again as far from the corner as the control point; in the
		// example, 377.5 - 102.5/2 = 326.25.
		foldStart.x = foldControl.x - (cornerX - foldControl.x) / 2;
		foldStart.y = cornerY;

		// 拖动线起点超出页面时，修正触摸点
		if (touchPoint.x > 0 && touchPoint.x < viewWidth) {
			// When the touch point is within the page width but the fold would start outside it,
			// the touch point is scaled toward the corner along the same line. Both its x and y
			// distances shrink by the ratio f2/f1, so the fold then starts at the page edge.
			if (foldStart.x < 0 || foldStart.x > viewWidth) {
				if (foldStart.x < 0) {
					// 重新定义拖拉点
					foldStart.x = viewWidth - foldStart.x;
				}

				// A negative start is first mirrored past the width, so viewWidth / foldStart.x is
				// below 1 in both branches and the touch point only moves closer to the corner.
				float f1 = Math.abs(cornerX - touchPoint.x);
				float f2 = viewWidth * f1 / foldStart.x;
				touchPoint.x = Math.abs(cornerX - f2);

				float f3 = Math.abs(cornerX - touchPoint.x)
						* Math.abs(cornerY - touchPoint.y) / f1;
				touchPoint.y = Math.abs(cornerY - f3);

				// 重新计算各点
				midX = (touchPoint.x + cornerX) / 2;
				midY = (touchPoint.y + cornerY) / 2;

				foldControl.x = midX - (cornerY - midY) * (cornerY - midY)
						/ (cornerX - midX);
				foldControl.y = cornerY;

				foldControlB.x = cornerX;
				foldControlB.y = midY - (cornerX - midX) * (cornerX - midX)
						/ (cornerY - midY);

				foldStart.x = foldControl.x - (cornerX - foldControl.x) / 2;
			}
		}

		// 计拖动动线B端点
		foldEndB.x = cornerX;
		// Same half-again rule on the vertical edge: 718 - (800 - 718)/2 = 677 in the example.
		foldEndB.y = foldControlB.y - (cornerY - foldControlB.y) / 2;

		// Distance from the corner to the touch point; drawFoldEdgeShadow uses a quarter of it as
		// its shadow width.
		foldLength = (float) Math.hypot(touchPoint.x - cornerX, touchPoint.y
				- cornerY);
		// 计算两个交点
		foldEndA = getIntersection(touchPoint, foldControl, foldStart, foldEndB);
		// foldEndA and foldEndC are where the lines from the touch point through each control
		// point cross the line from foldStart to foldEndB; they end the two quadratic curves.
		foldEndC = getIntersection(touchPoint, foldControlB, foldStart, foldEndB);

		// 贝塞尔曲线的中点
		foldMidA.x = (foldStart.x + foldControl.x * 2 + foldEndA.x) / 4;
		// Point at t = 0.5 on a quadratic Bezier, (P0 + 2·P1 + P2)/4, computed for each of the two
		// fold curves.
		foldMidA.y = (foldControl.y * 2 + foldStart.y + foldEndA.y) / 4;

		foldMidB.x = (foldEndB.x + foldControlB.x * 2 + foldEndC.x) / 4;
		foldMidB.y = (foldControlB.y * 2 + foldEndB.y + foldEndC.y) / 4;

	}

	/**
	 * Builds gradient drawables for each shadow and direction once; the draw methods only set
	 * their bounds and draw them.
	 */
	private void initShadowDrawables() {
		int[] mBackShadowColors = new int[] { 0x333333, 0xB0333333 };

		innerFoldShadowLeft = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, mBackShadowColors);
		innerFoldShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		innerFoldShadowRight = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, mBackShadowColors);
		innerFoldShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		foldShadowColors = new int[] { 0xFF111111, 0x111111 };

		outerFoldShadowLeft = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, foldShadowColors);
		outerFoldShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		outerFoldShadowRight = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, foldShadowColors);
		outerFoldShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		backShadowColors = new int[] { 0x80111111, 0x111111 };

		backShadowRight = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, backShadowColors);
		backShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		backShadowLeft = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, backShadowColors);
		backShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		backShadowBottom = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, backShadowColors);
		backShadowBottom.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		backShadowTop = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, backShadowColors);
		backShadowTop.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	}

	/**
	 * 绘制翻起页的背面及其阴影
	 */
	private void drawFrontPage(Canvas canvas, Bitmap bitmap) {
		/**
		 * 计算阴影的宽度
		 */
		float refFolderMid = Math.abs((int) (foldStart.x + foldControl.x) / 2
				- foldControl.x);

		// Shadow width is the smaller of two half-gaps between curve start and control point. The
		// (int) cast truncates before the integer halving, so in the example (int)(326.25 +
		// 377.5)/2 = 351, and |351 - 377.5| = 26.5.
		float refFolderHalf = Math.abs((int) (foldEndB.y + foldControlB.y) / 2
				- foldControlB.y);
		refFolderMid = Math.min(refFolderMid, refFolderHalf);
		
		/**
		 * 绘制折叠部分的折线区域
		 */
		foldPath.reset();
		// Polygon bounded by the two curve midpoints, the curve ends and the touch point;
		// intersected with pagePath, it limits the mirrored flap.
		foldPath.moveTo(foldMidB.x, foldMidB.y);
		foldPath.lineTo(foldMidA.x, foldMidA.y); 
		foldPath.lineTo(foldEndA.x, foldEndA.y);		
		foldPath.lineTo(touchPoint.x, touchPoint.y);
		foldPath.lineTo(foldEndC.x, foldEndC.y);
		foldPath.close();
	
		GradientDrawable shadowDrawable;
		// 阴影绘制的左右边界
		int left;
		int right;
		
		// Places the fold-line shadow strip to the right of foldStart for the diagonal corners and
		// to the left otherwise.
		if (diagonalCorner) {
			left = (int) (foldStart.x - 1);
			right = (int) (foldStart.x + refFolderMid + 1);
			shadowDrawable = innerFoldShadowRight;
		} else {
			 
			left = (int) (foldStart.x - refFolderMid - 1);
			right = (int) (foldStart.x + 1);  
			shadowDrawable = innerFoldShadowLeft;
		}
		
		/** 绘制图形和阴影 */
		canvas.save();
		
		
		canvas.clipPath(pagePath); //剪切路径
		canvas.clipPath(foldPath, Region.Op.INTERSECT); //Region.op.intersect 交集
		
		 /**
		  * ColorMatrix 色彩矩阵 
		  * 通过矩阵变换
		  */
		shadowPaint.setColorFilter(shadowFilter);

		/**
		 * 计算沿折线翻转的镜像矩阵
		 */
		float dis = (float) Math.hypot(cornerX - foldControl.x, foldControlB.y
				- cornerY);
		// The unit direction (f1, f2) of the fold line from foldControl to foldControlB yields the
		// reflection matrix [[1-2f2², 2f1f2], [2f1f2, 1-2f1²]]; the ninth value stays 1 and the
		// rest stay 0.
		float f1 = (cornerX - foldControl.x) / dis;
		float f2 = (foldControlB.y - cornerY) / dis;
		colorMatrixValues[0] = 1 - 2 * f2 * f2;
		colorMatrixValues[1] = colorMatrixValues[3] = 2 * f1 * f2;
		colorMatrixValues[4] = 1 - 2 * f1 * f1;
		

		// 以控制点为中心做镜像变换
		pageMatrix.reset(); //复位
		pageMatrix.setValues(colorMatrixValues); //数据拷贝进来
		// Translating foldControl to the origin before the reflection and back afterwards mirrors
		// the bitmap across the fold line itself rather than across a line through (0,0).
		pageMatrix.preTranslate(-foldControl.x, -foldControl.y);
		pageMatrix.postTranslate(foldControl.x, foldControl.y);
		
		/** 绘制翻起页 图片下面的阴影 是通过颜色矩阵 绘制 的  */
		canvas.drawBitmap(bitmap, pageMatrix, shadowPaint);
		// Cleared so that later bitmap draws using shadowPaint are not tinted.
		shadowPaint.setColorFilter(null); //恢复默认设置
		
		/** 绘制折叠页 灰线部分的阴影 */
		canvas.rotate(foldRotation, foldStart.x, foldStart.y);//旋转画布
		// Uses the foldRotation computed by drawFoldEdgeShadow in the same frame, so that method
		// must run before this one.
		shadowDrawable.setBounds(left, (int) foldStart.y, right,
				(int) (foldStart.y + viewDiagonal)); //设置阴影显示的位置
		shadowDrawable.draw(canvas);//绘制阴影
		
		canvas.restore();
	}

	/**
	 * Rebuilds pagePath from the current fold points, then draws the page everywhere outside the
	 * passed path; onDraw passes pagePath itself, so the flat page shows everywhere except the
	 * curled area.
	 */
	private void drawBackPage(Canvas canvas, Bitmap bitmap, Path path) {
		pagePath.reset();
		pagePath.moveTo(foldStart.x, foldStart.y);
		pagePath.quadTo(foldControl.x, foldControl.y, foldEndA.x, foldEndA.y);  
		pagePath.lineTo(touchPoint.x, touchPoint.y);
		pagePath.lineTo(foldEndC.x, foldEndC.y);
		pagePath.quadTo(foldControlB.x, foldControlB.y, foldEndB.x, foldEndB.y);    
		pagePath.lineTo(cornerX, cornerY);
		pagePath.close(); 

		canvas.save();
		canvas.clipPath(path, Region.Op.DIFFERENCE);//Region.op.difference 差集
		/**绘制当前页图片*/
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.restore();
	}

	/***
	 * 绘制翻起后露出的页面及其阴影
	 * @param canvas
	 * @param bitmap
	 */
	private void drawFoldEdgeShadow(Canvas canvas, Bitmap bitmap) {
		// Region from foldStart across the two curve midpoints to foldEndB and the corner;
		// intersected with pagePath, this is where the next page shows.
		foldPath.reset();
		foldPath.moveTo(foldStart.x, foldStart.y);
		foldPath.lineTo(foldMidA.x, foldMidA.y);
		foldPath.lineTo(foldMidB.x, foldMidB.y);
		foldPath.lineTo(foldEndB.x, foldEndB.y);
		foldPath.lineTo(cornerX, cornerY);
		foldPath.close();

		// Angle of the fold line in degrees; the shadow strips here and in drawFrontPage are drawn
		// in a canvas rotated by it about foldStart.
		foldRotation = (float) Math.toDegrees(Math.atan2(foldControl.x
				- cornerX, foldControlB.y - cornerY));

		GradientDrawable drawable;
		int left;
		int right;
		// The strip is a quarter of the drag length wide, so the shadow widens as the corner is
		// pulled further.
		if (diagonalCorner) {
			left = (int) (foldStart.x);
			right = (int) (foldStart.x + foldLength / 4);
			drawable = outerFoldShadowRight;
		} else {
			left = (int) (foldStart.x - foldLength / 4);
			right = (int) (foldStart.x);
			drawable = outerFoldShadowLeft;
		}

		canvas.save();
		//剪切画布路径 
		canvas.clipPath(pagePath);
		canvas.clipPath(foldPath, Region.Op.INTERSECT);

		canvas.drawBitmap(bitmap, 0, 0, null); //画图片

		//旋转角度
		canvas.rotate(foldRotation, foldStart.x, foldStart.y);
        drawable.setBounds(left, (int) (foldStart.y), right,
				(int) (foldStart.y + viewDiagonal));//设置图片参数
		drawable.draw(canvas);
		canvas.restore();
	}

	/**
	 * Picks a target beyond the opposite side: from a right corner the touch point ends at x =
	 * -viewWidth, and otherwise at x = 2·viewWidth. Vertically it ends at the bottom edge or at y
	 * = 1. Touch (400,700) with corner (480,800) gives dx = -880 and dy = 100.
	 */
	private void startAutoScroll(int duration) {
		int dx;
		if (cornerX > 0) {
			dx = -(int) (viewWidth + touchPoint.x);
		} else {
			dx = (int) (viewWidth - touchPoint.x + viewWidth);
		}
		int dy;
		if (cornerY > 0) {
			dy = (int) (viewHeight - touchPoint.y);
		} else {
			dy = (int) (1 - touchPoint.y);
		}
		scroller.startScroll((int) (touchPoint.x), (int) (touchPoint.y), dx, dy,
				duration); // 滚动过程在 computeScroll() 中更新触摸点
	}

	/**
	 * 设置翻到哪一角哦
	 * @param x
	 * @param y
	 */
	public void setCornerForTouch(float x, float y) {
		// 左侧
		if (x <= viewWidth / 2) {
			// Integer halving: with width 480, an x of 240 still selects the left corner.
			this.cornerX = 0;
		} else { // 右侧
			this.cornerX = viewWidth;
		}
		// 上侧
		if (y <= viewHeight / 2) {
			this.cornerY = 0;
		} else { // 下侧
			this.cornerY = viewHeight;
		}

		// Bottom-left and top-right are grouped together because their fold geometry mirrors the
		// other two corners.
		if ((this.cornerX == 0 && this.cornerY == viewHeight)
				|| (this.cornerX == viewWidth && this.cornerY == 0))
			diagonalCorner = true;
		else
			diagonalCorner = false;
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();

		// While the animation runs, each frame copies its position into touchPoint and schedules a
		// redraw, and onDraw then recomputes the fold.
		if (scroller.computeScrollOffset()) {
			float f1 = scroller.getCurrX();
			float f2 = scroller.getCurrY();
			touchPoint.x = f1;
			touchPoint.y = f2;
			postInvalidate();
		}
	}

	/**
	 * 设置翻到什么地方
	 * @param x
	 * @param y
	 * @param dragging 为 true 时直接跟随触摸点，否则自动翻页
	 * @return
	 */
	public boolean setTouchPoint(float x, float y, boolean dragging) {
		if (dragging) { // 触摸滑动
			touchPoint.x = x;
			touchPoint.y = y;
			postInvalidate();
		} else { // 自动滑动
			// The scroll starts from the current touch point before it is overwritten; the touch
			// point then sits just inside the corner, avoiding zero denominators in calcPoints,
			// until computeScroll replaces it on the next frame.
			startAutoScroll(1200);
			touchPoint.x = cornerX - 0.09f;
			touchPoint.y = cornerY - 0.09f;
			postInvalidate();
		}
		return true;
	}

	/**
	 * 绘制翻页的阴影
	 */
	public void drawCurlShadow(Canvas canvas) {
		// d1 is measured against the direction of the touch-to-foldControl line; the apex of both
		// shadow polygons is offset from the touch point by d2 along that angle.
		double d1 = 0; 
		if (diagonalCorner) {
			d1 = Math.PI / 4 - Math.atan2(foldControl.y - touchPoint.y, touchPoint.x
					- foldControl.x);
		} else {
			d1 = Math.PI / 4 - Math.atan2(touchPoint.y
					- foldControl.y, touchPoint.x - foldControl.x);
		}
		// 翻页阴影顶点与touch点的距离
		double d2 = 35.35;
		double d3 = d2 * Math.cos(d1);
		double d4 = d2 * Math.sin(d1);
		float x = (float) (touchPoint.x + d3);
		float y;
		if (diagonalCorner) {
			y = (float) (touchPoint.y + d4);
		} else {
			y = (float) (touchPoint.y - d4);
		}

		GradientDrawable gradientDrawable;
		// Triangle-like region from the apex along the flap edge through foldControl to foldStart;
		// clipping with the outside of pagePath keeps the shadow off the flap.
		foldPath.reset();
		foldPath.moveTo(x, y);
		foldPath.lineTo(touchPoint.x, touchPoint.y);
		foldPath.lineTo(foldControl.x, foldControl.y);
		foldPath.lineTo(foldStart.x, foldStart.y);
		foldPath.close();
		int left, right;
		canvas.save();
		canvas.clipPath(pagePath, Region.Op.DIFFERENCE); //差集，剪切
		canvas.clipPath(foldPath, Region.Op.INTERSECT); //Region.op.intersect 交集
		// A strip 25 pixels wide beside foldControl, rotated to lie along the flap edge from the
		// touch point and stretching the page diagonal upward.
		if (diagonalCorner) {
			left = (int) (foldControl.x);
			right = (int) foldControl.x + 25;
			gradientDrawable = backShadowRight;
		} else {
			left = (int) (foldControl.x - 25);
			right = (int) foldControl.x + 1;
			gradientDrawable = backShadowLeft;
		}
		float r = (float) Math.toDegrees(Math.atan2(touchPoint.x
				- foldControl.x, foldControl.y - touchPoint.y));
		canvas.rotate(r, foldControl.x, foldControl.y);
		gradientDrawable.setBounds(left, (int) (foldControl.y - viewDiagonal),
				right, (int) (foldControl.y));
		gradientDrawable.draw(canvas);
		canvas.restore();

		// Same construction for the other flap edge, running through foldControlB to foldEndB,
		// with a horizontal strip 25 pixels tall.
		foldPath.reset();
		foldPath.moveTo(x, y);
		foldPath.lineTo(touchPoint.x, touchPoint.y);
		foldPath.lineTo(foldControlB.x, foldControlB.y);
		foldPath.lineTo(foldEndB.x, foldEndB.y);
		foldPath.close();
		int top, bottom;
		canvas.save();
		canvas.clipPath(pagePath, Region.Op.DIFFERENCE);
		canvas.clipPath(foldPath, Region.Op.INTERSECT);
		if (diagonalCorner) {
			top = (int) (foldControlB.y);
			bottom = (int) (foldControlB.y + 25);
			gradientDrawable = backShadowBottom;
		} else {
			top = (int) (foldControlB.y - 25);
			bottom = (int) (foldControlB.y + 1);
			gradientDrawable = backShadowTop;
		}
		float r1 = (float) Math.toDegrees(Math.atan2(foldControlB.y
				- touchPoint.y, foldControlB.x - touchPoint.x));
		canvas.rotate(r1, foldControlB.x, foldControlB.y);
		// When foldControlB lies above the page, its y is shifted up by a further page height
		// before measuring its distance from the origin.
		float top2;
		if (foldControlB.y < 0)
			top2 = foldControlB.y - viewHeight;
		else
			top2 = foldControlB.y;

		int top2Int = (int) Math.hypot(foldControlB.x, top2);
		// If that distance exceeds the diagonal, the strip is slid left by the distance; otherwise
		// it spans one diagonal length ending at foldControlB.x.
		if (top2Int > viewDiagonal) {
			gradientDrawable.setBounds(
					(int) (foldControlB.x - 25) - top2Int, top,
					(int) (foldControlB.x + viewDiagonal) - top2Int, bottom);
		} else {
			gradientDrawable.setBounds(
					(int) (foldControlB.x - viewDiagonal), top,
					(int) (foldControlB.x), bottom);
		}
		gradientDrawable.draw(canvas);
		canvas.restore();
	}

	/**
	 * 求解直线P1P2和直线P3P4的交点坐标，四个点坐标，
	 * @param p1
	 * @param p2
	 * @param p3
	 * @param p4
	 * @return
	 */
	public PointF getIntersection(PointF p1, PointF p2, PointF p3, PointF p4) {
		// Writes each line as y = a·x + b from its two points and solves a1·x + b1 = a2·x + b2, so
		// each point pair needs different x values.
		PointF ret = new PointF();
		float a1 = (p2.y - p1.y) / (p2.x - p1.x);
		float b1 = ((p1.y * p2.x) - (p2.y * p1.x)) / (p2.x - p1.x);
		float a2 = (p4.y - p3.y) / (p4.x - p3.x);
		float b2 = ((p3.y * p4.x) - (p4.y * p3.x)) / (p4.x - p3.x);
		ret.x = (b2 - b1) / (a1 - a2);
		ret.y = a1 * ret.x + b1;
		return ret;
	}

	/**
	 * 设置当前页面和翻开后露出的页面
	 * @param bitmap1
	 * @param bitmap2
	 */
	public void setBitmaps(Bitmap bitmap1, Bitmap bitmap2) {
		// Only stored; the next onDraw reads them.
		frontBitmap = bitmap1;
		backBitmap = bitmap2;
	}
	 

	@Override
	public void onDraw(Canvas canvas) {
		// Recomputes the diagonal before calcPoints so that size changes from setWidth and
		// setHeight take effect on the next frame.
		canvas.drawColor(0xFFAAAAAA); //设置背景颜色
		
		viewDiagonal = (float) Math.hypot(viewWidth, viewHeight);
		calcPoints(); //计算各关键点坐标
		
		// drawBackPage must run first because it builds pagePath, and drawFoldEdgeShadow must
		// precede drawFrontPage because it sets foldRotation.
		drawBackPage(canvas, frontBitmap, pagePath);
		drawFoldEdgeShadow(canvas, backBitmap);
		
		drawCurlShadow(canvas);
		drawFrontPage(canvas, frontBitmap);
	}

	/**
	 * Neither setter triggers a redraw; setCornerForTouch and the next onDraw read the new values.
	 */
	public void setHeight(int hh) {
		viewHeight = hh;
	}

	public void setWidth(int ww) {
		viewWidth = ww;
	}
}
