/*
 * Callers look up a style resource from a theme attribute, wrap a context in that style, then read
 * text colours from the wrapped context. Each lookup obtains a one-entry TypedArray and recycles
 * it before returning.
 */
package com.fenvanix.mississippiusa;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the theme styles that a screen's theme names.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The style resource a theme attribute names, or 0. */
	public static int getAttributeResourceId(Context context, int attrId)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] {attrId});
		// Gives 0 when the attribute is unset or is not a resource reference.
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	public static Context getThemedContext(Context context, int styleRes)
	{
		return new ContextThemeWrapper(context, styleRes);
	}

	/** The style's primary text colour. */
	public static int getTextColor(Context themed)
	{
		// Falls back to opaque black when the style sets no primary text colour.
		return color(themed, android.R.attr.textColorPrimary, 0xFF000000);
	}

	/** The style's secondary text colour, or the fallback. */
	public static int getAccentColor(Context themed, int fallback)
	{
		return color(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int color(Context themed, int attr, int fallback)
	{
		TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
