/*
 * Makes a TextView report itself focused at all times, so focus-dependent behavior such as marquee
 * scrolling keeps running. Losses of view focus and window focus are not passed on to TextView;
 * only gains are.
 */
package com.fenvanix.mississippiusa;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView always reporting to be in focus, so that its text keeps scrolling.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // A lost focus is dropped here, so TextView never reacts by stopping scrolling.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is likewise ignored, keeping the text in motion.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
