/*
 * Reports itself as always focused and passes on only focus-gain events, so behaviour that
 * TextView ties to focus keeps running after focus moves elsewhere.
 */
package com.fennenix.maneledemanele;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ScrollingTextView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public boolean isFocused() {
        return (true);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus loss is swallowed, so TextView never sees the view become unfocused.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The same for window focus: only gaining it is forwarded.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
