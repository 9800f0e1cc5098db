package com.renverix.YoungBoy.Never.Broke.Again;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service it is bound to.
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
