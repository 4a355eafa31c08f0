package com.mivorio.dev513556.app473897;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * What the screens show about the app itself: its name, for the share text, and its accent
 * colour.
 */
public final class AppInfo {
	private AppInfo() {
	}

	/**
	 * The colorAccent of the context's theme, or -1 when the theme gives none.
	 */
	public static int getAccentColor(Context context) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value, so a literal colour
		// arrives as a colour int.
		if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) {
			if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				return value.data;
			}
			// Otherwise the attribute points at a colour resource, such as a colour state list,
			// and is read through its id.
			if (value.resourceId != 0) {
				return ContextCompat.getColor(context, value.resourceId);
			}
		}
		return -1;
	}

	/**
	 * The application's label. The screens pass their accent colour along; plain text has no
	 * colour, so it does not change the name.
	 */
	public static String getAppName(Context context, int accentColor) {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return label != null ? label.toString() : "";
	}
}
