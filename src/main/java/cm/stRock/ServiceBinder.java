/*
 * Wraps a service in a Binder so a bound caller can reach the service object itself.
 */
package cm.stRock;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound caller the service itself; held weakly so a binder kept by a caller does not keep
 * a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() gives null once the service has been collected, so callers check before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
