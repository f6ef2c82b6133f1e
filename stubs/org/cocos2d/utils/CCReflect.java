// Engine-internal helper of the cocos2d-android stand-in: calls selectors (public methods) by name.
package org.cocos2d.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CCReflect {
    /**
     * Calls target.selector(arg) on a public method (inherited included). A missing method throws
     * IllegalArgumentException; an exception from the callee propagates unwrapped.
     */
    public static Object invoke(Object target, String selector, Class<?> paramType, Object arg) {
        Method m;
        try {
            m = target.getClass().getMethod(selector, paramType);
            m.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No public method " + selector + "(" + paramType.getName()
                    + ") on " + target.getClass().getName(), e);
        }
        try {
            return m.invoke(target, arg);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            if (c instanceof RuntimeException) throw (RuntimeException) c;
            if (c instanceof Error) throw (Error) c;
            throw new RuntimeException(c);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
