/*
 * Wraps one service instance; serviceRef.get() returns it, or null once the service has been
 * collected, so callers must check.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a client that
 * outlives the service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef= new WeakReference<>(service);
	}
}
