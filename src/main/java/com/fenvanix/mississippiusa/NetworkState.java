/*
 * Static checks on the active network, read from the system ConnectivityManager through
 * RadioApplication.get() afresh on each call.
 */
package com.fenvanix.mississippiusa;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection.
 */
public final class NetworkState
{
	private NetworkState()
	{
	}

	private static NetworkInfo active()
	{
		ConnectivityManager manager = RadioApplication.get().getSystemService(ConnectivityManager.class);
		// A missing manager and no active network both give null, which both checks treat as not
		// connected.
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	public static boolean isConnected()
	{
		NetworkInfo info = active();
		return info != null && info.isConnected();
	}

	public static boolean isWifi()
	{
		NetworkInfo info = active();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
