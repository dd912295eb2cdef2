/*
 * Exception handler that works only on API levels 26 and 27. There it uses reflection to find
 * Thread.getUncaughtExceptionPreHandler, caches the Method in _preHandler, and passes the
 * exception to the handler that method returns, on the current thread. On every other level N does
 * nothing. The cache means the reflective lookup runs at most once per handler instance, even when
 * it fails.
 */
package android.dispatch;

import android.os.Build;

import fh.j0_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import mg.g_2;

public final class AndroidExceptionHandler extends mg.a_2 implements j0_2 {
    /**
     * Holding this object means the lookup has not run yet. After the first lookup the field holds
     * the Method or null, so a failed lookup is cached as null and never retried.
     */
    private volatile Object _preHandler = this;

    public AndroidExceptionHandler() {
        super(j0_2.m);
    }

    private Method findPreHandler() {
        Method result = null;




        Object current = this._preHandler;
        if (current != this) return (Method) current;
        try {
            Method getUncaughtExceptionPreHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");

            // The method is kept only if it is both public and static, because N calls it with a
            // null receiver.
            result = (Modifier.isPublic(getUncaughtExceptionPreHandler.getModifiers()) && Modifier
                    .isStatic(getUncaughtExceptionPreHandler.getModifiers())) ? getUncaughtExceptionPreHandler : null;
        } catch (Throwable ignored) {
        }
        this._preHandler = result;
        return result;
    }

    @Override
    public void N(g_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // The range admits exactly 26 and 27, so 25 and 28 skip the pre-handler entirely.
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            Method preHandler = findPreHandler();
            Object h = null;
            if (preHandler != null) {
                h = preHandler.invoke(null);
            }
            // A result that is null or not an UncaughtExceptionHandler is dropped without error.
            Thread.UncaughtExceptionHandler handler = (h instanceof Thread.UncaughtExceptionHandler) ? (Thread.UncaughtExceptionHandler) h : null;
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
