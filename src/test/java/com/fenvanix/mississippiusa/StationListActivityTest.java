/*
 * Checks that the launcher's list, the first child of its content view, has one row per
 * station_titles entry in the same order, and that tapping row i starts the activity named by
 * entry i of station_classes, so the two arrays must stay parallel.
 */
package com.fenvanix.mississippiusa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest
{
	@Test
	public void listsTheStationsOfItsArrayAndOpensTheOneTapped() throws Exception
	{
		Activity launcher = Host.launch();
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		String[] titles = launcher.getResources().getStringArray(R.array.station_titles);
		String[] classes = launcher.getResources().getStringArray(R.array.station_classes);
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], list.getAdapter().getItem(i));
			shadowOf(list).performItemClick(i);
			// getNextStartedActivity takes the intent off the queue, so each pass sees only the
			// activity its own tap started.
			Intent opened = shadowOf(launcher).getNextStartedActivity();
			assertEquals(classes[i], opened.getComponent().getClassName());
		}
	}
}
