/*
 * Stand-in for com.github.mikephil.charting.charts.LineChart (MPAndroidChart v3.1, not served
 * here). A plain view (a ViewGroup without children, like the library's chart) that holds its
 * LineData and draws it with Canvas: each line (filled below when asked, with its circles),
 * evenly spaced labels on the left and bottom axes, and a legend under them (in the room
 * setExtraBottomOffset leaves). It has no zoom, scrolling or animation; those settings are
 * accepted.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends ViewGroup {
    /**
     * This is held so callers can set it up, but it is never drawn, while the library draws the
     * description text in a corner of the chart.
     */
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * When enabled, this only reserves room on the right; no right-axis labels are drawn, unlike
     * the library, which labels an enabled right axis.
     */
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private float extraBottomOffset;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * density);
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    /**
     * Pinch zoom and auto-scaling are accepted and ignored, since this view has no touch handling,
     * while the library supports both.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Redraws at once instead of animating the lines in over the given durations as the library
     * does.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return;
        if (maxX == minX) maxX = minX + 1;
        if (maxY == minY) maxY = minY + 1;

        float text = paint.getTextSize();
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? paint.measureText(axisLeft.getFormattedLabel(maxY)) + text : text);
        float right = getWidth() - getPaddingRight() - (axisRight.isEnabled() ? 3 * text : text);
        float top = getPaddingTop() + text;
        float bottom = getHeight() - getPaddingBottom() - extraBottomOffset * density - (xAxis.isEnabled() ? 2 * text : text);
        float spanX = maxX - minX, spanY = maxY - minY;

        // No grid or axis lines are drawn, only labels, lines, fills, circles and the legend,
        // whereas the library draws grid lines by default.
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; xAxis.isEnabled() && i < xAxis.getLabelCount(); i++) {
            float value = minX + spanX * i / Math.max(1, xAxis.getLabelCount() - 1);
            String label = xAxis.getFormattedLabel(value);
            float x = left + (right - left) * (value - minX) / spanX;
            canvas.drawText(label, Math.max(0, Math.min(x - paint.measureText(label) / 2, getWidth() - paint.measureText(label))), bottom + 1.5f * text, paint);
        }
        for (int i = 0; axisLeft.isEnabled() && i < axisLeft.getLabelCount(); i++) {
            float value = minY + spanY * i / Math.max(1, axisLeft.getLabelCount() - 1);
            canvas.drawText(axisLeft.getFormattedLabel(value), getPaddingLeft(), bottom - (bottom - top) * i / Math.max(1, axisLeft.getLabelCount() - 1) + text / 3, paint);
        }

        for (LineDataSet set : data.getDataSets()) {
            Path line = new Path();
            float firstX = 0, lastX = 0;
            for (int i = 0; i < set.getEntries().size(); i++) {
                Entry e = set.getEntries().get(i);
                float x = left + (right - left) * (e.getX() - minX) / spanX;
                float y = bottom - (bottom - top) * (e.getY() - minY) / spanY;
                if (i == 0) {
                    line.moveTo(x, y);
                    firstX = x;
                } else {
                    line.lineTo(x, y);
                }
                lastX = x;
            }
            if (set.isDrawFilledEnabled() && !set.getEntries().isEmpty()) {
                Path fill = new Path(line);
                fill.lineTo(lastX, bottom);
                fill.lineTo(firstX, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getCircleColor());
            for (Entry e : set.getEntries()) {
                canvas.drawCircle(left + (right - left) * (e.getX() - minX) / spanX,
                        bottom - (bottom - top) * (e.getY() - minY) / spanY, set.getCircleRadius() * density, paint);
            }
        }

        if (!legend.isEnabled()) return;
        float y = bottom + 3 * text;
        for (LineDataSet set : data.getDataSets()) {
            float x = getPaddingLeft() + legend.getXOffset() * density;
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - text * 0.8f, x + text * 0.8f, y, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(set.getLabel() == null ? "" : set.getLabel(), x + text * 1.3f, y, paint);
            y += text * 1.3f;
        }
    }
}
