/*
 * StationScreen casts the binder it receives to this type and reads serviceRef to reach its
 * AudioService.
 */
package com.mivorio.dev689882.app761068;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself. The reference is weak, so get() may yield
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
