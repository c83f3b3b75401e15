/*
 * Generic Binder holding the service that creates it; getService hands back that same object, so a
 * client in the same process can call the service directly.
 */
package com.prilato.captainmajed;

import android.os.Binder;

/**
 * Hands a bound client the service itself; it runs in the client's process.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
