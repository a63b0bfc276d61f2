package com.drasavia.etzy.bubblePop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup that wraps a caller's view in a BubbleRelativeLayout with a pointing leg. setBubbleView
 * must be called before any show or measure call, because those use bubbleView and the content
 * view.
 */
public class BubblePopupWindow extends PopupWindow {
    private Context context;
    private BubbleRelativeLayout bubbleView;


    public BubblePopupWindow(Context context) {
        this.context = context;

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setFocusable(true);
        setOutsideTouchable(true);
        // Without clipping disabled, the popup could not be placed partly outside the screen
        // bounds.
        setClippingEnabled(false);

        // A non-null background lets the outside-touchable and focusable settings dismiss the
        // popup on an outside touch.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setBubbleView(View view) {
        // A new layout is built on each call, so the old wrapper and its children are dropped.
        bubbleView = new BubbleRelativeLayout(context);
        bubbleView.setBackgroundColor(Color.TRANSPARENT);
        bubbleView.addView(view);

        setContentView(bubbleView);
    }

    public void  removeBubbleView(){
        if(bubbleView != null){
            bubbleView.removeAllViews();
        }
    }

    public void  setParam(int width ,int height){
        setWidth(width);
        setHeight(height);
    }

    /**
     * Display above the anchor with the bubble leg in the middle
     * @param anchor view the popup is attached to
     */
    public void show(View anchor) {
        // The leg offset is half the measured content width, which puts the leg at the bubble's
        // centre.
        show(anchor, Gravity.TOP, getMeasuredWidth() / 2);
    }

    /**
     * Display at left, top, right, bottom  with a default middle
     * @param anchor view the popup is attached to
     * @param gravity side of the anchor to show on
     */
    public void show(View anchor, int gravity) {
        show(anchor, gravity, getMeasuredWidth() / 2);
    }

    /**
     * Display at the given side of the anchor, or dismiss if already showing
     * @param anchor view the popup is attached to
     * @param gravity side of the anchor to show on
     * @param legOffset position of the bubble leg
     */
    public void show(View anchor, int gravity ,float legOffset) {
        // The leg points back toward the anchor, so it takes the side opposite the gravity. For a
        // gravity other than LEFT, RIGHT, TOP or BOTTOM, the leg stays LEFT and this method shows
        // nothing.
        BubbleRelativeLayout.BubbleLegOrientation legOrientation = BubbleRelativeLayout.BubbleLegOrientation.LEFT;
        // Calling show while the popup is visible toggles it closed instead.
        if (!isShowing()) {
            switch (gravity) {
                case Gravity.LEFT:
                    legOrientation = BubbleRelativeLayout.BubbleLegOrientation.RIGHT;
                    break;
                case Gravity.RIGHT:
                    legOrientation = BubbleRelativeLayout.BubbleLegOrientation.LEFT;
                    break;
                case Gravity.TOP:
                    legOrientation = BubbleRelativeLayout.BubbleLegOrientation.BOTTOM;
                    break;
                case Gravity.BOTTOM:
                    legOrientation = BubbleRelativeLayout.BubbleLegOrientation.TOP;
                    break;
            }
            bubbleView.setBubbleParams(legOrientation,legOffset);
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            switch (gravity) {
                case Gravity.LEFT:
                    // Screen coordinates are used, with NO_GRAVITY. The x value is the anchor's
                    // left edge minus the popup width, so the popup ends where the anchor begins.
                    showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] - getMeasuredWidth(),
                            location[1] - anchor.getHeight() / 2);
                    break;
                case Gravity.RIGHT:
                    showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.getWidth(),
                            location[1] - anchor.getHeight() / 2);

                    break;
                case Gravity.TOP:

                    // The popup's bottom meets the anchor's top. For example, an anchor at y=500
                    // and a popup 120 high give y=380.
                    showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]
                            - getMeasuredHeight());
                    break;
                case Gravity.BOTTOM:
                    // BOTTOM uses the standard drop-down placement and ignores the screen
                    // location.
                    showAsDropDown(anchor);
                    break;
            }
        } else {
            dismiss();
        }
    }

    /**
     * Shows the popup at absolute screen offsets xOff and yOff. Gravity here only picks the leg
     * side, and the leg always sits at the centre.
     */
    public void show(View anchor, int gravity, int xOff, int yOff) {
        BubbleRelativeLayout.BubbleLegOrientation bubbleLegOrientation = BubbleRelativeLayout.BubbleLegOrientation.LEFT;
        if (!isShowing()) {

            switch (gravity) {
                case Gravity.LEFT:
                    bubbleLegOrientation = BubbleRelativeLayout.BubbleLegOrientation.RIGHT;
                    break;
                case Gravity.RIGHT:
                    bubbleLegOrientation = BubbleRelativeLayout.BubbleLegOrientation.LEFT;
                    break;
                case Gravity.TOP:
                    bubbleLegOrientation = BubbleRelativeLayout.BubbleLegOrientation.BOTTOM;
                    break;
                case Gravity.BOTTOM:
                    bubbleLegOrientation = BubbleRelativeLayout.BubbleLegOrientation.TOP;
                    break;
            }
            bubbleView.setBubbleParams(bubbleLegOrientation,getMeasuredWidth() / 2);
            showAtLocation(anchor, Gravity.NO_GRAVITY, xOff, yOff);

        } else {
            dismiss();
        }
    }

    /**
     * 获取PopupWindow测量高度
     * @return PopupWindow的测量高度
     */
    public int getMeasuredHeight() {
        // An UNSPECIFIED measure gives the content's natural size, whatever the popup's set width
        // and height. Every call measures again.
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return getContentView().getMeasuredHeight();
    }

    /**
     * 获取PopupWindow测量宽度
     * @return PopupWindow的测量宽度
     */
    public int getMeasuredWidth() {
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return getContentView().getMeasuredWidth();
    }

}
