package com.dalterex.DakQalbi;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind: a bound client in the same process takes the
 * service from it.
 */
public class ServiceBinder<T>
	extends Binder
{

	final private T service;

	public ServiceBinder(final T service)
	{

		super();

		this.service = service;
	}

	public final T getService()
	{

		return this.service;
	}

}
