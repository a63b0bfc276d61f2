/*
 * Draws a bubble behind the children of a RelativeLayout. setBubbleParams stores the leg side and
 * offset and sets padding so the children sit inside the body. onDraw builds one closed Path for
 * the rounded body and the leg, then fills and strokes it before the children are drawn. Sizes are
 * fixed in dp at construction: an 8 dp leg, 6 dp corners and a 1 dp border.
 */
package com.drasavia.etzy.bubblePop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RelativeLayout;

/**
 * RelativeLayout drawn as a white rounded bubble with a thin border and a triangular leg on one
 * side; its padding keeps the children inside the bubble.
 */
public class BubbleRelativeLayout extends RelativeLayout {

    /** The side the leg sits on. */
    public enum BubbleLegOrientation {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /**
     * The leg size is both how far the leg sticks out and half the width of its base.
     */
    private final float mLegSize;
    private final float mCornerRadius;
    private final float mStrokeWidth;
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mArc = new RectF();

    private BubbleLegOrientation mLegOrientation = BubbleLegOrientation.LEFT;
    private float mLegOffset;

    public BubbleRelativeLayout(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        mLegSize = 8 * density;
        mCornerRadius = 6 * density;
        mStrokeWidth = 1 * density;

        mFillPaint.setColor(Color.WHITE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setColor(Color.LTGRAY);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mStrokeWidth);

        // ViewGroups skip onDraw by default, so without this the bubble would not be drawn.
        setWillNotDraw(false);
        setBubbleParams(mLegOrientation, 0);
    }

    /**
     * @param legOrientation side of the leg
     * @param legOffset      position of the leg's tip along that side, from its left (TOP, BOTTOM) or
     *                       top (LEFT, RIGHT) end; kept clear of the rounded corners
     */
    public void setBubbleParams(BubbleLegOrientation legOrientation, float legOffset) {
        mLegOrientation = legOrientation;
        mLegOffset = legOffset;
        // Padding is the corner radius plus the border, with the leg depth added on the leg's
        // side. At density 2 the inset is 14 px and the leg 16 px, so a LEFT leg gives padding 30,
        // 14, 14, 14.
        int inset = (int) (mCornerRadius + mStrokeWidth);
        int leg = (int) mLegSize;
        setPadding(inset + (legOrientation == BubbleLegOrientation.LEFT ? leg : 0),
                inset + (legOrientation == BubbleLegOrientation.TOP ? leg : 0),
                inset + (legOrientation == BubbleLegOrientation.RIGHT ? leg : 0),
                inset + (legOrientation == BubbleLegOrientation.BOTTOM ? leg : 0));
        // Padding triggers a new layout, and invalidate redraws the leg at its new place.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke, because the border is centred on the path; this keeps it fully
        // inside the view.
        float half = mStrokeWidth / 2;
        float left = half + (mLegOrientation == BubbleLegOrientation.LEFT ? mLegSize : 0);
        float top = half + (mLegOrientation == BubbleLegOrientation.TOP ? mLegSize : 0);
        // The body leaves room for the leg on its side, so the leg's tip ends half a stroke inside
        // the view's edge.
        float right = getWidth() - half - (mLegOrientation == BubbleLegOrientation.RIGHT ? mLegSize : 0);
        float bottom = getHeight() - half - (mLegOrientation == BubbleLegOrientation.BOTTOM ? mLegSize : 0);
        float r = mCornerRadius;
        float leg = mLegSize;

        // Tip position, kept between the corners.
        boolean horizontal = mLegOrientation == BubbleLegOrientation.TOP
                || mLegOrientation == BubbleLegOrientation.BOTTOM;
        float min = (horizontal ? left : top) + r + leg;
        float max = (horizontal ? right : bottom) - r - leg;
        // Keeps the leg's base, which spans one leg size on each side of the tip, off the corner
        // arcs. Example: TOP at density 2, 200 px wide, gives left 1, right 199, min 1+12+16=29
        // and max 199-12-16=171, so offset 0 draws at 29 and offset 500 at 171. If the view is too
        // small and min exceeds max, min wins.
        float tip = Math.max(min, Math.min(max, mLegOffset));

        // One outline, clockwise from the top-left corner, with the leg on its side.
        mPath.reset();
        // arcTo joins the current point to the start of the arc with a straight line, so each side
        // only needs a lineTo before the arc.
        mPath.moveTo(left + r, top);
        if (mLegOrientation == BubbleLegOrientation.TOP) {
            mPath.lineTo(tip - leg, top);
            mPath.lineTo(tip, top - leg);
            mPath.lineTo(tip + leg, top);
        }
        mPath.lineTo(right - r, top);
        mArc.set(right - 2 * r, top, right, top + 2 * r);
        // Angles are in degrees, clockwise from the positive x axis. 270 starts at the top of the
        // top-right corner, and each 90 degree sweep turns one corner.
        mPath.arcTo(mArc, 270, 90);
        if (mLegOrientation == BubbleLegOrientation.RIGHT) {
            mPath.lineTo(right, tip - leg);
            mPath.lineTo(right + leg, tip);
            mPath.lineTo(right, tip + leg);
        }
        mPath.lineTo(right, bottom - r);
        mArc.set(right - 2 * r, bottom - 2 * r, right, bottom);
        mPath.arcTo(mArc, 0, 90);
        if (mLegOrientation == BubbleLegOrientation.BOTTOM) {
            mPath.lineTo(tip + leg, bottom);
            mPath.lineTo(tip, bottom + leg);
            mPath.lineTo(tip - leg, bottom);
        }
        mPath.lineTo(left + r, bottom);
        mArc.set(left, bottom - 2 * r, left + 2 * r, bottom);
        mPath.arcTo(mArc, 90, 90);
        if (mLegOrientation == BubbleLegOrientation.LEFT) {
            mPath.lineTo(left, tip + leg);
            mPath.lineTo(left - leg, tip);
            mPath.lineTo(left, tip - leg);
        }
        mPath.lineTo(left, top + r);
        mArc.set(left, top, left + 2 * r, top + 2 * r);
        mPath.arcTo(mArc, 180, 90);
        mPath.close();

        // The fill is drawn first and the border on top of it. The children are drawn after
        // onDraw, so they appear over the bubble.
        canvas.drawPath(mPath, mFillPaint);
        canvas.drawPath(mPath, mBorderPaint);
        super.onDraw(canvas);
    }
}
