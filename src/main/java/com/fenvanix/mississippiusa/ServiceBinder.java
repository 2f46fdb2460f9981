/*
 * The service is held in a weak reference, so a client reading serviceRef gets null once the
 * service has been collected.
 */
package com.fenvanix.mississippiusa;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance itself (same process).
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
