/*
 * Gives every screen the same start-up: onCreate sets the subclass's layout, then installs the
 * toolbar as action bar when it exists and the subclass enables it, showing the up arrow when the
 * parent is reachable. onPostCreate passes the theme's primary colour to onToolbarSwatchReady and
 * queues onDelayedAdLoad on the main thread. The up arrow leads to the first class in
 * getParentClassNamesArray and reuses an open instance of it.
 */
package com.fenvanix.mississippiusa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout and its toolbar, leads the up arrow to
 * the screen's parent, and tells the screen when its toolbar colours are known and when to load
 * its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether a screen's parent may be reached with the up arrow. */
	public static class ActivityHelper
	{
		/** Reachable when the screen names a parent class that is one of the app's activities. */
		public boolean isReachable(Activity activity, String themeName)
		{
			// The activity must be an AndromoActivity or the cast throws; only the first parent is
			// checked.
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0)
			{
				return false;
			}
			Intent intent = new Intent().setClassName(activity, parents[0]);
			// resolveActivity gives null when no activity of this package matches the class name.
			return activity.getPackageManager().resolveActivity(intent, 0) != null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** The toolbar's colour (-1 for none) and the colour for text on it (-1: from the toolbar theme). */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before findViewById, which searches the layout set here.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled())
		{
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		TypedValue primary = new TypedValue();
		// The true flag follows references to the final colour value; known is false when the
		// theme has no colorPrimary, and -1 is sent instead.
		boolean known = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
		onToolbarSwatchReady(known ? primary.data : -1, -1);
		// Posting to the decor view runs the ad load after the current main-thread work, and skips
		// it if the screen began finishing in between.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
				{
					onDelayedAdLoad();
				}
			}
		});
	}

	/** Called once the screen is shown, when its ad may be loaded. */
	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
	}

	/** The screen's part of the options menu is in; the base adds items of its own when asked. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP with SINGLE_TOP brings an existing parent to the front and closes the
			// screens above it instead of stacking a new copy; finish then closes this one.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
