/*
 * Looks up colour resources for views, using the context's current theme.
 */
package common;

import android.content.Context;

/**
 * Colours of the contrast mode in force. This edition keeps only the first mode, day, whose colours
 * are the resources themselves.
 */
public final class ThemeColors {
	private ThemeColors() {
	}

	public static int getColor(Context context, int colorRes) {
		// The theme is passed so that resources defined per theme resolve for the activity in use.
		return context.getResources().getColor(colorRes, context.getTheme());
	}
}
