/*
 * Layout that, while drawing, copies the canvas's maximum bitmap width and height into the static
 * BitmapLimits fields.
 */
package cm.stRock;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the device's maximum bitmap size from the first
 * hardware-accelerated draw, then stops drawing itself.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Layouts skip onDraw by default. Clearing this flag makes onDraw run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            BitmapLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }

        // Drawing is switched off after the first onDraw, whether or not it was
        // hardware-accelerated. If that draw was not accelerated, the limits stay unset.
        setWillNotDraw(true);
    }
}
