package com.chaquo.python;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for Chaquopy's PyObject (see Python): wraps a Java value; callAttr calls the wrapped
 * module object's method of that name, as Python calls the module's function.
 */
public final class PyObject {

    private final Object value;

    PyObject(Object value) {
        this.value = value;
    }

    public PyObject callAttr(String name, Object... args) {
        for (Method m : value.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return new PyObject(m.invoke(value, args));
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause().toString(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException("AttributeError: no attribute '" + name + "'");
    }

    public boolean toBoolean() {
        return (Boolean) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
