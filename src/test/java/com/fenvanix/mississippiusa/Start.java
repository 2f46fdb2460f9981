/*
 * The station row is found by matching the package name plus the station property against
 * station_classes, so -Dstation=Radio109393 matches com.fenvanix.mississippiusa.Radio109393, and a
 * name that is not listed throws. Without the property, the launcher itself is described and
 * captured.
 */
package com.fenvanix.mississippiusa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start under Robolectric (README): opens the launcher, optionally taps the station
 * named by -Dstation=RadioNNNNNN, lets it run, then prints the screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Host.stationServer();
		Activity screen = Host.launch();
		String station = System.getProperty("station", "");
		if (!station.isEmpty())
		{
			int row = Arrays.asList(screen.getResources().getStringArray(R.array.station_classes))
				.indexOf(screen.getPackageName() + "." + station);
			if (row < 0)
			{
				throw new IllegalArgumentException("No station " + station + " in the launcher's list");
			}
			shadowOf((ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0))
				.performItemClick(row);
			screen = Host.next(screen);
			// The condition is never true, so this keeps running for the whole -Dseconds time,
			// three seconds by default.
			Host.runUntil(() -> false, Long.getLong("seconds", 3) * 1000);
		}
		System.out.println(Host.describe(screen));
		Host.screenshot(screen, "target/start.png");
		System.out.println("Saved target/start.png");
	}
}
