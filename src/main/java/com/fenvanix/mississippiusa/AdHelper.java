/*
 * Keeps the ad area out of the layout: loadContentAd hides the given container, and refresh does
 * nothing.
 */
package com.fenvanix.mississippiusa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the ad area stays empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout container)
	{
		if (container != null)
		{
			// GONE rather than INVISIBLE, so the empty area takes no room; a null container is
			// ignored.
			container.setVisibility(View.GONE);
		}
	}

	/** The screen came back: there is no ad to refresh. */
	public static void refresh()
	{
	}
}
