package com.melritor.novinasia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
