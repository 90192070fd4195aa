package com.kevin.o.chriss.offlinee;

import android.os.Binder;

/**
 * Hands a service to a client that binds from this process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
