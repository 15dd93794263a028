/*
 * Draws a page indicator over the bottom of a horizontal RecyclerView: a dark rounded bar, one
 * faint dot per adapter item, and a white dot that slides between positions as the user swipes.
 * getItemOffsets reserves a 48dp strip under every item. onDrawOver lays out the indicator from
 * the parent's width and height, drawing the bar, then the faint dots, then the highlight, so each
 * paints over the one before. The layout manager must be a LinearLayoutManager, because the active
 * page and swipe offset are read from it.
 */
package com.renvarix.encuentra24.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CirclePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * Pixels per dp from the system display metrics; every size below is a dp count times this.
     */
    private static final float DP = Resources.getSystem().getDisplayMetrics().density;

    private final int colorActive = 0xFFFFFFFF;
    private final int colorInactive = 0x64FFFFFF;
    private final int colorBackground = 0xFF263238;

    private final int mIndicatorHeight = (int) (DP * 48);
    private final float mIndicatorItemLength = DP * 8;
    private final float mIndicatorItemPadding = DP * 6;

    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * One paint shared by all draw steps; each step sets its own colour first.
     */
    private final Paint mPaint;

    public CirclePagerIndicatorDecoration() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        int itemCount = parent.getAdapter().getItemCount();

        // center horizontally, calculate width and subtract half from center
        float totalLength = mIndicatorItemLength * itemCount;
        // Math.max keeps the gap total at 0 for an empty adapter. At DP 1 with 3 items, the dots
        // take 24 and the gaps 12, a width of 36, so on a 360-wide parent drawing starts at 162.
        float paddingBetweenItems = Math.max(0, itemCount - 1) * mIndicatorItemPadding;
        float indicatorTotalWidth = totalLength + paddingBetweenItems;
        float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

        // center vertically in the allotted space
        float indicatorPosY = parent.getHeight() - mIndicatorHeight / 2F;

        drawBackground(c, indicatorStartX, indicatorPosY, indicatorTotalWidth);

        drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount);

        // find active page (which should be highlighted)
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        // The first visible item counts as the active page; when nothing is visible only the bar
        // and faint dots are drawn.
        int activePosition = layoutManager.findFirstVisibleItemPosition();
        if (activePosition == RecyclerView.NO_POSITION) {
            return;
        }

        // find offset of active page (if the user is scrolling)
        final View activeChild = layoutManager.findViewByPosition(activePosition);
        int left = activeChild.getLeft();
        int width = activeChild.getWidth();
        int right = activeChild.getRight();

        // on swipe the active item will be positioned from [-width, 0]
        // interpolate offset for smooth animation
        float progress = mInterpolator.getInterpolation((float) left * -1 / width);

        // A 300-wide page whose left edge is at -150 gives a raw value of 0.5, which the
        // accelerate-decelerate curve keeps at 0.5, so the highlight sits halfway to the next dot.
        drawHighlights(c, indicatorStartX, indicatorPosY, activePosition, progress);

    }

    private void drawBackground(
            Canvas c,
            float indicatorStartX,
            float indicatorPosY,
            float indicatorTotalWidth
    ) {
        mPaint.setColor(colorBackground);
        // The bar reaches past the outer dot centres by L/3 + L on the left and spans L + L/6
        // above and below the centre line, where L is the 8dp dot size. In the 36-wide example its
        // left edge is about 151.3 and its right about 200.7, with 15dp corners.
        float leftInit = indicatorStartX - (mIndicatorItemLength / 3) - mIndicatorItemLength ;
        RectF rectOne = new RectF(leftInit,
                indicatorPosY - mIndicatorItemLength - (mIndicatorItemLength / 6),
                leftInit + indicatorTotalWidth + mIndicatorItemLength +
                        (mIndicatorItemLength / 1.5f),
                indicatorPosY + mIndicatorItemLength + (mIndicatorItemLength / 6));
        c.drawRoundRect(rectOne, 15 * DP, 15 * DP, mPaint);
    }

    private void drawHighlights(Canvas c, float indicatorStartX, float indicatorPosY, int highlightPosition, float progress) {
        // draw highlighted circle
        mPaint.setColor(colorActive);

        // width of item indicator including padding
        final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;

        // A progress of exactly 0 means the page has settled on the active position.
        if (progress == 0F) {
            // no swipe, draw a normal indicator
                float highlightStart = indicatorStartX + itemWidth * highlightPosition;
                c.drawCircle(highlightStart, indicatorPosY,
                        mIndicatorItemLength / 2F, mPaint);
        } else {
                // shift the highlight towards the next item by the swipe progress
                float partialLength = mIndicatorItemLength * progress + mIndicatorItemPadding * progress;

                // The highlight moves right by progress times the dot-plus-gap width: position 1,
                // progress 0.5, width 14 and start 162 give 162 + 14 + 7 = 183.
                float highlightStart = indicatorStartX + itemWidth * highlightPosition;
                highlightStart += partialLength;
                c.drawCircle(highlightStart, indicatorPosY,
                        mIndicatorItemLength / 2F, mPaint);
        }
    }

    private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {
        mPaint.setColor(colorInactive);

        // width of item indicator including padding
        final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;

        float start = indicatorStartX;
        // Dot centres step by dot size plus gap, starting from the computed start x.
        for (int i = 0; i < itemCount; i++) {
            // draw the circle for every item
            c.drawCircle(start, indicatorPosY, mIndicatorItemLength / 2f, mPaint);
            start += itemWidth;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Reserves the 48dp strip below each item; onDrawOver centres the indicator in a strip of
        // that height at the parent's bottom.
        outRect.bottom = mIndicatorHeight;
    }
}
