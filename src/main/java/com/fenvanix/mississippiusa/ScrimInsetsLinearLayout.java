/*
 * Paints a scrim drawable over the system window insets around a linear layout's content.
 * fitSystemWindows must run first: it copies the insets and enables drawing when the styled
 * attributes supplied a scrim. Each draw then paints the scrim as top, bottom, left and right
 * strips over its children. Without insets or a scrim, only the normal layout is drawn.
 */
package com.fenvanix.mississippiusa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Draws a scrim drawable behind the system bars, using the insets
 * passed to fitSystemWindows.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * A single rect is refilled for each strip instead of allocating four per frame.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs,
                                int defStyle) {
        // Reads the frame layout's styleable, so all three scrim layouts accept the same
        // attribute.
        TypedArray array = context.obtainStyledAttributes(attrs,
            R.styleable.ScrimInsetsFrameLayout,
            defStyle, 0
        );
        if (array == null) {
            return;
        }
        // A missing attribute leaves the scrim null and the strips are never painted.
        scrim = array.getDrawable(0);
        array.recycle();
        // Stays off until insets arrive and fitSystemWindows sees that a scrim exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll position pins the strips to the visible area rather than
            // to the scrolled content.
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
            scrimBounds.set(0, insets.top, insets.left,
                height - insets.bottom
            );
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width,
                height - insets.bottom
            );
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Restoring to the saved count undoes the translation for whatever draws next.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept, so later changes to the caller's rect do not move the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Consumes the insets, so they are not passed on to the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The drawable can request redraws through this view only while it is attached.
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
