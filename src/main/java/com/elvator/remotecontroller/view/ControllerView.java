/*
 * Custom view that draws the LayoutElements of one level as keys on a grid and speaks the focused
 * key. setElements keeps only elements of the requested level, sizes the grid from their extents
 * and clears keyPaint. keyPaint being null tells the next onDraw to compute cell rectangles before
 * drawElement recreates the paint. Focus moves by D-pad, by touch or by hover during touch
 * exploration. Clicks and a fast horizontal swipe go to a single listener, which reads the chosen
 * element through getFocusedItem. The "_STATE_" element is drawn as a panel showing the
 * controller's last air-condition state.
 */
package com.elvator.remotecontroller.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.HoverEventHelper;
import com.elvator.common.SpeechManager;
import com.elvator.common.Util2;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.air.AirCondition;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.LayoutElement;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ControllerView extends View {
    /**
     * Holds only the current level's elements; list order is the order D-pad keys cycle through.
     */
    private List<LayoutElement> elements = new ArrayList<LayoutElement>();
    /**
     * Grid size is the largest row+rowSize and column+columnSize among the elements; 0 means
     * nothing has been set.
     */
    private int rowCount = 0;
    private int columnCount = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    private int level = 0;
    /**
     * Also serves as the layout-pending flag: null makes onDraw run layoutElements and rebuild
     * this paint for the new cell size.
     */
    private Paint keyPaint = null;
    /**
     * Created once and never cleared by setElements, so these keep the sizes taken from the first
     * state panel drawn.
     */
    private Paint statePaint = null;
    private Paint temperaturePaint = null;
    private LayoutElement focusedElement = null;
    Bitmap irBitmap;
    Rect irSourceRect;
    OnClickListener clickListener = null;
    private Controller controller;
    private Typeface typeface;
    private int keyTextHeight;
    private int otherTextHeight;
    private int temperatureTextHeight;

    public ControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The drawable is cast to BitmapDrawable so its bitmap can be drawn stretched into the
        // state panel when no air state exists.
        BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ir);
        irBitmap = drawable.getBitmap();
        irSourceRect = new Rect(0, 0, irBitmap.getWidth(), irBitmap.getHeight());
    }

    private void drawElement(Canvas canvas, LayoutElement element) {
        if (element == null || element.getRect() == null || RCFusion.isEmpty(element.getName())) {
            return;
        }
        int centerX;
        Rect rect = element.getRect();
        if (keyPaint == null) {
            keyPaint = new Paint();
            // Key text is a fifth of the smaller cell side; with 200x150 cells it is 30 px.
            keyPaint.setTextSize(Math.min(cellWidth, cellHeight) / 5);
            Paint.FontMetrics fm = keyPaint.getFontMetrics();
            // top is negative and bottom positive, so this is usually negative; (h -
            // keyTextHeight)/2 then centers the font box. With top -32, bottom 8 and height 146:
            // -24, and baseline (146+24)/2 = 85.
            keyTextHeight = (int) (fm.bottom + fm.top);
            keyPaint.setTextAlign(Paint.Align.CENTER);
            Log.d("Key  height : " + keyTextHeight);
        }

        final String STATE_NAME = "_STATE_";
        if (element.getName().equals(STATE_NAME)) {
            // Sizes scale with the panel: a 300 px tall panel gives fontSize 30, state text 60 px
            // and temperature 150 px.
            int fontSize = rect.height() / 10;
            // Draw the state panel now
            if (statePaint == null) {
                statePaint = new Paint();
                statePaint.setTextSize(fontSize * 2);
                statePaint.setColor(Color.GREEN);
                Paint.FontMetrics fm = statePaint.getFontMetrics();
                // Puts the top-left text's ascent about 2 px below the panel top when drawn at
                // rect.top + otherTextHeight.
                otherTextHeight = (int) (2 - fm.top);
                Log.d("Key  fontOtherHeight : " + otherTextHeight);
            }

            if (temperaturePaint == null) {
                temperaturePaint = new Paint();
                temperaturePaint.setTextSize(fontSize * 5);
                temperaturePaint.setColor(Color.GREEN);
                // typeface was loaded by layoutElements, which onDraw runs before any drawElement
                // while keyPaint is null.
                temperaturePaint.setTypeface(typeface);
                temperaturePaint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics fm = temperaturePaint.getFontMetrics();
                temperatureTextHeight = (int) (fm.bottom + fm.top);
                Log.d("Key  fontTemperatorHeight : " + temperatureTextHeight);
            }
            keyPaint.setColor(Color.DKGRAY);

            // setController must have been called before a state panel is drawn.
            AirCondition airCondition = controller.getLastAirCondition();
            if (airCondition != null) {
                canvas.drawRect(rect, keyPaint);
                int top = (rect.height() - temperatureTextHeight) / 2;
                centerX = rect.left + rect.width() / 2;
                canvas.drawText("" + airCondition.getTemperature(), centerX, rect.top + top, temperaturePaint);
                statePaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText("" + airCondition.getWindSpeed().getName(), rect.left, rect.top + otherTextHeight, statePaint);
                statePaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(airCondition.getMode().getName(), rect.right, rect.bottom, statePaint);
                statePaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(airCondition.isPower() ? "开" : "关", rect.left, rect.bottom, statePaint);
            } else {
                // No air state yet, so the IR image fills the panel instead.
                canvas.drawBitmap(irBitmap, irSourceRect, rect, temperaturePaint);
            }
        } else {
            int top = (rect.height() - keyTextHeight) / 2;
            // The focused key gets a white background and the others light gray; the label then
            // reuses the same paint in blue.
            keyPaint.setColor(element == focusedElement ? Color.WHITE : Color.LTGRAY);
            canvas.drawRect(rect, keyPaint);

            keyPaint.setColor(Color.BLUE);
            centerX = rect.left + rect.width() / 2;
            canvas.drawText(element.getDisplayText(), centerX, rect.top + top, keyPaint);
        }
    }

    private void layoutElements(int width, int height) {
        // Integer division leaves a remainder unused at the right and bottom; 1000 px over 3
        // columns gives 333 px cells and 1 px spare.
        cellWidth = width / columnCount;
        cellHeight = height / rowCount;
        for (int i = 0; i < elements.size(); i++) {
            LayoutElement key = elements.get(i);
            // A 2 px inset on every side leaves a 4 px gap between neighbouring cells.
            int l = cellWidth * key.getColumn() + 2;
            int t = cellHeight * key.getRow() + 2;
            int r = cellWidth * key.getColumn() + cellWidth * key.getColumnSize() - 2;
            int b = cellHeight * key.getRow() + cellHeight * key.getRowSize() - 2;
            key.setRect(new Rect(l, t, r, b));
        }
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "Clockopia.ttf");
    }

    /**
     * Consumes every key. Up/left step backward and down/right step forward, wrapping around. With
     * 5 elements and focus at index 0, (0 - 1 + 5) % 5 = 4. The first press with no focus picks
     * the last or first element without the switch sound.
     */
    public boolean handleKey(int keyCode, KeyEvent event) {
        int index;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (focusedElement == null) {
                    focusedElement = elements.get(elements.size() - 1);
                } else {
                    index = (elements.indexOf(focusedElement) - 1 + elements.size()) % elements.size();
                    // Invalidate the old rectangle before switching so it is repainted in the
                    // unfocused color.
                    invalidate(focusedElement.getRect());
                    focusedElement = elements.get(index);
                    Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                }
                if (focusedElement != null) {
                    invalidate(focusedElement.getRect());
                    RCFusion.syncTTS(focusedElement.getSpeakString());
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (focusedElement == null) {
                    focusedElement = elements.get(0);
                } else {
                    index = (elements.indexOf(focusedElement) + 1) % (elements.size());
                    invalidate(focusedElement.getRect());
                    focusedElement = elements.get(index);
                    Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                }
                if (focusedElement != null) {
                    invalidate(focusedElement.getRect());
                    RCFusion.syncTTS(focusedElement.getSpeakString());
                }
                return true;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // The listener reads getFocusedItem to learn which key to act on.
                if (clickListener != null) {
                    clickListener.onClick(ControllerView.this);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Keeps only elements whose level matches. An element at row 2 with rowSize 2 makes rowCount
     * at least 4. Focus is cleared and keyPaint is reset so the next draw lays out the new grid.
     */
    public void setElements(List<LayoutElement> layoutElements, int level) {
        this.level = level;
        elements.clear();

        rowCount = 0;
        columnCount = 0;

        for (int i = 0; i < layoutElements.size(); i++) {
            LayoutElement item = layoutElements.get(i);
            if (item.getLevel() == level) {
                int localRow = item.getRow() + item.getRowSize();
                int localColume = item.getColumn() + item.getColumnSize();
                rowCount = rowCount > localRow ? rowCount : localRow;
                columnCount = columnCount > localColume ? columnCount : localColume;
                elements.add(item);
            }
        }
        Log.e("Util_", "[setElement]---------rows:" + rowCount + " , colume:" + columnCount);
        keyPaint = null;
        focusedElement = null;
        invalidate();
    }

    public LayoutElement getFocusedItem() {
        return focusedElement;
    }

    public int getLevel() {
        return level;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // With no elements at this level the counts are 0, and returning here also keeps
        // layoutElements from dividing by them.
        if (rowCount <= 0 || columnCount <= 0) {
            return;
        }
        // Layout uses the view size at the time of the first draw after setElements.
        if (keyPaint == null) {
            layoutElements(width, height);
        }
        Iterator<LayoutElement> iterator = elements.iterator();
        while (iterator.hasNext()) {
            LayoutElement element = iterator.next();
            drawElement(canvas, element);
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Only during touch exploration are hover events replayed as touches, so exploring users
        // focus and hear keys the same way as by touch; the converted copy is recycled afterwards.
        if (SpeechManager.getInstance().isTouchExplorationActive()) {
            final MotionEvent touchEvent = HoverEventHelper.convertHoverToTouch(event);
            boolean result = onTouchEvent(touchEvent);
            touchEvent.recycle();
            return result;
        }
        return true;
    }

    /**
     * Copy of the last ACTION_DOWN, kept to measure a swipe on ACTION_UP; an older copy is
     * recycled before it is replaced.
     */
    private MotionEvent pressEvent;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (elements == null || elements.isEmpty()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (pressEvent != null) {
                pressEvent.recycle();
            }
            pressEvent = MotionEvent.obtain(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (pressEvent != null) {
                float dx = event.getX() - pressEvent.getX();
                float dy = event.getY() - pressEvent.getY();
                long dt = event.getEventTime() - pressEvent.getEventTime();
                // A swipe needs horizontal travel over half the width, under 100 px vertical and
                // under 250 ms; on an 800 px view dx must exceed 400.
                if (Math.abs(dx) > getWidth() / 2 && Math.abs(dy) < 100 && dt < 250) {
                    // 快速横向扫动
                    LayoutElement previous = focusedElement;
                    // Synthetic back element: below level 0 it uses action 1 with target level 0;
                    // at level 0 it uses action 3. The listener sees it through getFocusedItem.
                    focusedElement = new LayoutElement();
                    if (level > 0) {
                        focusedElement.setName("返回");
                        focusedElement.setDstLevel(0);
                        focusedElement.setAction(1);
                    } else {
                        focusedElement.setName("返回");
                        focusedElement.setAction(3);
                    }
                    LayoutElement back = focusedElement;
                    if (clickListener != null) {
                        clickListener.onClick(ControllerView.this);
                    }
                    // Restore the earlier focus unless the listener already changed it, for
                    // example by calling setElements, which clears focus.
                    if (focusedElement == back) {
                        focusedElement = previous;
                    }
                } else if (clickListener != null) {
                    clickListener.onClick(ControllerView.this);
                }
            }
            return true;
        }

        // Down and move events hit-test the elements; the first one containing the point becomes
        // focus. Sound and speech on a focus change happen only in BLINK_MODE. Pressing down again
        // on the focused key repeats its speech.
        synchronized (this) {
            for (LayoutElement that : elements) {
                if (that == null || that.getRect() == null || !that.getRect().contains((int) event.getX(), (int) event.getY())) {
                    continue;
                }
                if (that != focusedElement) {
                    if (focusedElement != null && focusedElement.getRect() != null) {
                        this.invalidate(focusedElement.getRect());
                    }

                    focusedElement = that;
                    if (RCFusion.BLINK_MODE) {
                        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                        RCFusion.syncTTS(focusedElement.getSpeakString());
                        this.invalidate(focusedElement.getRect());
                    }
                    break;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && focusedElement != null) {
                        if (RCFusion.BLINK_MODE) {
                            Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                            RCFusion.syncTTS(focusedElement.getSpeakString());
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public void setSendListener(final OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Only the first "_STATE_" element gets the note, and no redraw is requested here.
     */
    public void setStateNote(String airInfo) {
        for (LayoutElement element : elements) {
            if (element.getName().equals("_STATE_")) {
                element.setNote(airInfo);
                break;
            }
        }
    }
}
