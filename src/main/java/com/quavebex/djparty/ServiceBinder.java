/*
 * A generic Binder that holds one service object and returns it as-is from getService, so a client
 * in the same process can call it directly.
 */
package com.quavebex.djparty;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
