/*
 * Gives the cache workers a foreground notification and a reply channel. Each subclass handles its
 * intents one at a time on the IntentService worker thread and answers with a local broadcast
 * whose action is its own prefix plus a result word.
 */
package com.fenvanix.mississippiusa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the cache file workers: started by intent, working on their own thread, in the
 * foreground while they write, answering by local broadcasts.
 */
abstract class CacheWorker extends IntentService
{
	static final String EXTRA = "com.fenvanix.mississippiusa.extra.";

	private final String broadcastPrefix;

	CacheWorker(String name)
	{
		super(name);
		// Example: name "AudioCacheSaver" gives actions such as
		// "com.fenvanix.mississippiusa.AudioCacheSaver.broadcast.SAVED".
		broadcastPrefix = "com.fenvanix.mississippiusa." + name + ".broadcast.";
	}

	/** Started with startForegroundService: in the foreground at once, on the cache's channel. */
	void enterForeground()
	{
		startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.build());
	}

	void reply(String result, Intent intent)
	{
		// The given intent is changed in place; receivers need CATEGORY_DEFAULT in their filter to
		// match.
		intent.setAction(broadcastPrefix + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
