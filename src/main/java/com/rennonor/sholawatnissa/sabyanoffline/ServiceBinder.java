/*
 * Wraps a service in a Binder for binding within the same process.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder of the app's services: a bound client reaches the service itself through
 * serviceRef, without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
