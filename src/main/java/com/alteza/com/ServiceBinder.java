package com.alteza.com;

import android.os.Binder;

/**
 * What a service's onBind returns: a caller in this process gets the service back from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
