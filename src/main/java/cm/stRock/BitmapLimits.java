/*
 * Two mutable statics that hold a width and height shared across the app.
 */
package cm.stRock;

/**
 * The largest bitmap the device's hardware canvas can draw, recorded by MaxTextureSizeLinearLayout.
 */
public final class BitmapLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
