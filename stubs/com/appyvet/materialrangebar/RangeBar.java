/*
 * Stand-in for com.appyvet.materialrangebar.RangeBar (materialrangebar 1.4, not served here). A
 * plain view: a bar of ticks from tickStart to tickEnd, tickInterval apart, with two pins that a
 * finger drags from tick to tick. Every change of the pins (and of the ticks, which puts the pins
 * at both ends) is told to the listener as the pins' tick indexes and values.
 */
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);

        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private int leftIndex;
    private int rightIndex = 5;
    private boolean draggingLeft;
    private OnRangeBarChangeListener listener;

    /**
     * The attribute set goes only to View, so no tick or pin settings are read from the layout,
     * unlike the library, which takes them from its XML attributes.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public float getTickStart() {
        return tickStart;
    }

    public float getTickEnd() {
        return tickEnd;
    }

    public void setTickStart(float tickStart) {
        setTicks(tickStart, tickEnd, tickInterval);
    }

    public void setTickEnd(float tickEnd) {
        setTicks(tickStart, tickEnd, tickInterval);
    }

    public void setTickInterval(float tickInterval) {
        setTicks(tickStart, tickEnd, tickInterval);
    }

    /** Puts the pins on the ticks nearest the values, which must lie within the ticks. */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        if (leftPinValue < tickStart || rightPinValue > tickEnd || leftPinValue > rightPinValue) {
            throw new IllegalArgumentException("Pin values " + leftPinValue + ", " + rightPinValue
                    + " are out of range " + tickStart + " - " + tickEnd);
        }
        setPins(Math.round((leftPinValue - tickStart) / tickInterval), Math.round((rightPinValue - tickStart) / tickInterval));
    }

    private void setTicks(float start, float end, float interval) {
        if (end <= start || interval <= 0) {
            throw new IllegalArgumentException("Invalid ticks " + start + " - " + end + " by " + interval);
        }
        tickStart = start;
        tickEnd = end;
        tickInterval = interval;
        setPins(0, tickCount() - 1);
    }

    private int tickCount() {
        return (int) ((tickEnd - tickStart) / tickInterval) + 1;
    }

    private void setPins(int left, int right) {
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, left, right, valueOf(left), valueOf(right));
        }
    }

    private String valueOf(int index) {
        float value = tickStart + index * tickInterval;
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private float radius() {
        return 8 * density;
    }

    private float xOf(int index) {
        float left = getPaddingLeft() + radius();
        float width = getWidth() - getPaddingRight() - radius() - left;
        return left + width * index / Math.max(1, tickCount() - 1);
    }

    private int indexAt(float x) {
        float left = getPaddingLeft() + radius();
        float width = getWidth() - getPaddingRight() - radius() - left;
        return Math.max(0, Math.min(tickCount() - 1, Math.round((x - left) / width * (tickCount() - 1))));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(event.getX() - xOf(leftIndex)) < Math.abs(event.getX() - xOf(rightIndex));
                if (listener != null) listener.onTouchStarted(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                int index = indexAt(event.getX());
                if (draggingLeft && index != leftIndex && index <= rightIndex) {
                    setPins(index, rightIndex);
                } else if (!draggingLeft && index != rightIndex && index >= leftIndex) {
                    setPins(leftIndex, index);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onTouchEnded(this);
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (4 * radius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Draws only the bar and two plain circles, without the tick marks or pin value labels that
     * the library can draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(0), y, xOf(tickCount() - 1), y, paint);
        paint.setColor(Color.rgb(0x33, 0x66, 0xCC));
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        canvas.drawCircle(xOf(leftIndex), y, radius(), paint);
        canvas.drawCircle(xOf(rightIndex), y, radius(), paint);
    }
}
