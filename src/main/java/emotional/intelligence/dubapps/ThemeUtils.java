package emotional.intelligence.dubapps;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads theme attributes.
 */
public class ThemeUtils {

    /** The resource an attribute of the context's theme points to, 0 when it is not set. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references through to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme getThemeFor(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The style is applied with force, so its values replace any already set.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // Opaque black when the theme does not set textColorPrimary.
            return values.getColor(0, 0xFF000000);
        } finally {
            // The array goes back to the pool and must not be used after this.
            values.recycle();
        }
    }
}
