/*
 * Renders a ScrimInsetsFrameLayout into a 100 by 100 bitmap with insetForeground set to opaque
 * green, then samples pixels. Before fitSystemWindows nothing is drawn. Afterwards the top and
 * bottom inset bands are green while the middle stays transparent.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes drawing produce real pixels, so getPixel reflects what was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsFrameLayoutTest {

    @Test
    public void drawsInsetForegroundOnlyOnceInsetsAreGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff00ff00").build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);

        assertEquals(Color.TRANSPARENT, draw(layout).getPixel(50, 5));

        // A top inset of 10 and a bottom inset of 20 give bands at rows 0 to 9 and 80 to 99.
        // Samples at y=5 and y=90 fall inside them, and y=50 falls between.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        Bitmap drawn = draw(layout);
        assertEquals(Color.GREEN, drawn.getPixel(50, 5));
        assertEquals(Color.GREEN, drawn.getPixel(50, 90));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(50, 50));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
