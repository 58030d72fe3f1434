/*
 * Resolves theme attributes into colours or resource ids, wraps a context with another theme, and
 * blends a colour with the theme's secondary text colour.
 */
package com.telbevik.gururandhawasongs;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

	public static int resolveColorAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// An attribute the theme lacks gives transparent.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return Color.TRANSPARENT;
		}
		// Literal colour values are returned directly. Any other value is loaded by resource id as
		// a colour state list, and its default colour is used.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
	}

	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// 0 when the theme does not define the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	public static int getTextColor(Context context) {
		return resolveColorAttr(context, android.R.attr.textColorPrimary);
	}

	/** Mixes the colour half and half with the theme's secondary text colour. */
	public static int blendWith(Context context, int color) {
		int other = resolveColorAttr(context, android.R.attr.textColorSecondary);
		// Each channel is averaged with integer division; for example, red values 255 and 100 give
		// 177.
		return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2,
				(Color.red(color) + Color.red(other)) / 2,
				(Color.green(color) + Color.green(other)) / 2,
				(Color.blue(color) + Color.blue(other)) / 2);
	}
}
