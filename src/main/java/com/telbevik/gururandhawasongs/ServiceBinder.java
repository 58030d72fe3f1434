package com.telbevik.gururandhawasongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handing a bound client the service instance itself.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * A weak reference, so a client holding the binder does not keep a destroyed service alive;
	 * get() may then return null.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
