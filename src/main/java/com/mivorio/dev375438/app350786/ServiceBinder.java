package com.mivorio.dev375438.app350786;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients reach the service through it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so get() returns null once the service has been collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
