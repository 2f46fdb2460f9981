/*
 * Repeats a task every 500 ms on the main thread by reposting itself after each run; the running
 * flag blocks double starts and also stops a run that was already dispatched.
 */
package com.fenvanix.mississippiusa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class BlinkTimer implements Runnable
{
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			// The first run comes after one period, not at once.
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		if (running)
		{
			task.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	}
}
