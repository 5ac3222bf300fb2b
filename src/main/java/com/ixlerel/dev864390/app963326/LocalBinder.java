/*
 * Holds the service only weakly, so the binder does not keep it alive; clients get null from
 * serviceRef.get() once it is gone.
 */
package com.ixlerel.dev864390.app963326;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a local service: hands the bound client the service itself. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
