package com.evbetra.qorimerduinternasionalmp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, for calls within this process. */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
