/*
 * Linear layout that copies the canvas's maximum bitmap width and height into TextureLimits on its
 * first draw. The constructors turn drawing on so that onDraw runs, and onDraw turns it off again.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only a hardware-accelerated canvas on API 14 or later is read. Otherwise TextureLimits
        // keeps whatever values it had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // After this, onDraw is no longer called, so the limits are read once per view instead of
        // on every frame.
        setWillNotDraw(true);
    }
}
