/*
 * Paints a scrim drawable over the system window insets around a relative layout's content. The
 * drawable comes from the shared scrim styleable; fitSystemWindows stores the insets, enables
 * drawing if a scrim is present and schedules a redraw. draw then covers the top, bottom, left and
 * right insets with the scrim after the children have been drawn. If insets or the scrim are
 * missing, nothing extra is painted.
 */
package com.fenvanix.mississippiusa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Draws a scrim drawable behind the system bars, using the insets
 * passed to fitSystemWindows.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * Mutable bounds that each strip overwrites in turn during draw.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs,
                                int defStyle) {
        // Uses the frame layout's attribute set, which all the scrim layouts share.
        TypedArray array = context.obtainStyledAttributes(attrs,
            R.styleable.ScrimInsetsFrameLayout,
            defStyle, 0
        );
        if (array == null) {
            return;
        }
        // Index 0 is the first attribute of the styleable; absent means null, and no scrim.
        scrim = array.getDrawable(0);
        array.recycle();
        // fitSystemWindows later re-enables drawing only if a scrim was read here.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Strip coordinates are relative to the visible window, not the scrolled content.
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
            // Undoes the scroll translation before control returns to the framework.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so the stored insets stay stable if the caller reuses its rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Consumes the insets, so the children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registering the callback lets an animated or changing drawable invalidate this view.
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
