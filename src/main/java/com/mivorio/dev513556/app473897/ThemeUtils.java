package com.mivorio.dev513556.app473897;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from themes: theme attributes of a context, the theme an activity is declared
 * with, and the text colours of a toolbar theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, 0 when the theme does not set it. */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. resourceId is 0 when
        // that value is a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour a theme attribute gives, 0 when the theme does not set it. */
    public static int resolveColor(final Context context, final int attr) {
        // Resolved against the context's own theme. TypedArrays are pooled, so it is recycled
        // before returning.
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // A colour set to 0 (transparent) reads the same as an unset one.
        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * A context with the theme the manifest gives the named activity (or the application's
     * theme), so its attributes can be read before the activity exists. The given context is
     * returned when the activity is not declared.
     */
    public static Context getActivityTheme(final Context context, final String className) {
        try {
            // ComponentName(context, className) uses the context's package, so className must be
            // fully qualified. getThemeResource gives the activity's theme, or the application's
            // theme when the activity declares none.
            final ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
            return new ContextThemeWrapper(context, info.getThemeResource());
        } catch (PackageManager.NameNotFoundException e) {
            return context;
        }
    }

    public static boolean hasColumnWidth(final Context context) {
        // A width set to 0 counts as unset.
        return getColumnWidth(context) > 0;
    }

    /** The theme's R.attr.column_width in pixels, 0 when unset. */
    public static int getColumnWidth(final Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.column_width});
        // getDimensionPixelSize rounds to whole pixels, so a small nonzero size still gives at
        // least 1.
        final int width = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return width;
    }

    /** The text colours of a theme (such as a toolbar theme): read them with the getters below. */
    public static TypedArray obtainThemeAttributes(final Context context, final int themeResId) {
        // The array order fixes index 0 (primary) and 1 (secondary) for the getters. The caller
        // must recycle the returned array.
        return context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    /** The theme's primary text colour, -1 when unset. */
    public static int getPrimaryColor(final TypedArray attributes) {
        // -1 is 0xFFFFFFFF, opaque white, so an explicit white text colour reads the same as
        // unset.
        return attributes.getColor(0, -1);
    }

    /** The theme's secondary text colour, or fallback when unset. */
    public static int getSecondaryColor(final TypedArray attributes, final int fallback) {
        return attributes.getColor(1, fallback);
    }
}
