package com.torbelio.musicespagnol;

import android.os.Binder;

/**
 * Binder that a service returns from onBind; a client in the same process gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the instance given to the constructor; only a client in the same process receives
     * this object.
     */
    public T getService() {
        return service;
    }
}
