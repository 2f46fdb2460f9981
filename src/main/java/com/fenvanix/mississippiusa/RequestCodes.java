/*
 * Request codes come from one process-wide atomic counter: the first call returns 1001, and each
 * later call returns one more.
 */
package com.fenvanix.mississippiusa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, a new one each call.
 */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes()
	{
	}

	public static int next()
	{
		return last.incrementAndGet();
	}
}
