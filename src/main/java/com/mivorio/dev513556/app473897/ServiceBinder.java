package com.mivorio.dev513556.app473897;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds a weak reference to the service, so a
 * bound client cannot keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected, so clients must check it.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
