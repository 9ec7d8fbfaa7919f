/*
 * Wraps a context so that every getApplicationContext call returns a new wrapper. That wrapper's
 * window service is a dynamic proxy over the real WindowManager. Each proxied call is forwarded
 * unchanged. A call that fails with BadTokenException is reported to listener with the held toast
 * and then returns null as if it had succeeded. Any other failure is rethrown as its own
 * exception.
 */
package toast;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import app.toast.ToastListener;

/**
 * The context of a toast's view on API 25. The toast takes its window manager from
 * getApplicationContext(); the one given here swallows the BadTokenException thrown when the
 * toast's window token is already gone and tells the listener instead.
 */
public final class SafeToastContext extends ContextWrapper {

    public final Toast toast;
    /**
     * Set after construction and read at failure time. While it is null, a bad-token failure is
     * still swallowed but nobody is told.
     */
    public ToastListener listener;

    public SafeToastContext(Context base, Toast toast) {
        super(base);
        this.toast = toast;
    }

    @Override
    public Context getApplicationContext() {
        // A fresh wrapper on each call, built over the base context's application context.
        return new ContextWrapper(getBaseContext().getApplicationContext()) {
            @Override
            public Object getSystemService(String name) {
                Object service = super.getSystemService(name);
                // Other services, and a window service that is not a WindowManager, pass through
                // unwrapped.
                if (!Context.WINDOW_SERVICE.equals(name) || !(service instanceof WindowManager)) {
                    return service;
                }
                // The proxy implements the WindowManager interface only.
                return Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                        new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                            try {
                                // Reflection wraps anything the real method throws in
                                // InvocationTargetException, so the original exception is read
                                // from getCause.
                                return method.invoke(service, args);
                            } catch (InvocationTargetException e) {
                                if (e.getCause() instanceof WindowManager.BadTokenException) {
                                    if (listener != null) {
                                        listener.onToast(toast);
                                    }
                                    return null;
                                }
                                // Rethrows the original cause, so callers see the real exception
                                // rather than the reflection wrapper.
                                throw e.getCause();
                            }
                        });
            }
        };
    }
}
