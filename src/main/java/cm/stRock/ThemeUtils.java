/*
 * Reads values from a context's theme: a raw attribute value, a themed context wrapper, and
 * colours that may come from literal values, colour resources or colour state lists.
 */
package cm.stRock;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
    /**
     * The resource an attribute of the context's theme names, or 0 for none.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // References are left unresolved, so for an attribute that points at a resource, data
        // holds that resource's id.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemeContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getAttributeColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A resource id means the colour is loaded from that resource; otherwise data holds the
        // literal colour, and an attribute that does not resolve leaves both at 0 and gives 0.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    public static int getPrimaryTextColor(Context context) {
        return textColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the primary one with less alpha when it has none.
     */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        final int color = textColor(context, android.R.attr.textColorSecondary);
        // Zero stands for no colour, so a theme colour of 0 also falls back; the fallback keeps
        // the primary colour's RGB with alpha 0xB3, so 0xFF212121 becomes 0xB3212121.
        return color != 0 ? color : (primaryColor & 0x00FFFFFF) | 0xB3000000;
    }

    private static int textColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour state list gives its default colour.
        return value.resourceId != 0
                ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor()
                : value.data;
    }
}
