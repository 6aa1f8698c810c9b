/*
 * Carries a service to its bound clients.
 */
package com.jalnobex.msaddiq;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client its service. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() gives null once the service has been collected, so a client checks it before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
