/*
 * Binder holding a weak reference to its service; clients call serviceRef.get(), which gives null
 * once the service has been collected.
 */
package com.fennenix.maneledemanele;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(final S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
