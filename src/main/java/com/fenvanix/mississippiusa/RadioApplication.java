/*
 * Stores the running Application in a static field when it is created; get() returns that object,
 * or null if onCreate has not run yet.
 */
package com.fenvanix.mississippiusa;

import android.app.Application;

/**
 * The app; it gives the classes that are called without a Context (NetworkState, AudioCacheMap)
 * the app's context.
 */
public class RadioApplication extends Application
{
	private static RadioApplication instance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	static RadioApplication get()
	{
		return instance;
	}
}
