/*
 * Paints a scrim drawable over the system window insets around a frame layout's content. The scrim
 * comes from styled attributes, and fitSystemWindows stores a copy of the insets and turns drawing
 * on when a scrim exists. After the children are drawn, draw paints the scrim as four strips that
 * frame the content. Until fitSystemWindows has run, insets is null and no scrim is painted.
 */
package com.fenvanix.mississippiusa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws a scrim drawable behind the system bars, using the insets
 * passed to fitSystemWindows.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * Reused for every strip, so draw allocates no rectangles per frame.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs,
                                int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs,
            R.styleable.ScrimInsetsFrameLayout, defStyle, 0
        );
        if (array == null) {
            return;
        }
        // Null when the attribute is absent, and then no scrim is ever painted.
        scrim = array.getDrawable(0);
        array.recycle();
        // Drawing stays off until fitSystemWindows decides from whether a scrim was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the visible window while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width,
                height - insets.bottom
            );
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        // Asks for a redraw on the next animation frame so the strips follow the new insets.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not passed on to the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable ask this view to redraw while it is attached; detaching clears
            // this again.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    /**
     * Sets the insets callback of this view.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * @see #setOnInsetsCallback(InsetsCallback)
     */
    public static interface InsetsCallback {
    }
}
