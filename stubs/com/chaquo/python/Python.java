package com.chaquo.python;

import com.garnodex.trial.stubs.AndroidBootstrap;

/**
 * Stand-in for Chaquopy's Python, which starts a Python interpreter through a native library that
 * the JVM host does not have. No Python runs here: each module that the app imports is a Java
 * object with the module's functions as methods.
 */
public final class Python {

    private static final Python INSTANCE = new Python();

    private Python() {}

    public static Python getInstance() {
        return INSTANCE;
    }

    public PyObject getModule(String name) {
        if ("android_bootstrap".equals(name)) {
            return new PyObject(AndroidBootstrap.MODULE);
        }
        throw new RuntimeException("ModuleNotFoundError: No module named '" + name + "'");
    }
}
