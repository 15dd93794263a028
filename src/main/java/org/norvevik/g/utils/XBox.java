package org.norvevik.g.utils;

/**
 * Carries the Google instance a wrapper is built around.
 */
public class XBox {
    private final Object gInstance;

    public XBox(Object gInstance) {
        this.gInstance = gInstance;
    }

    public Object getGInstance() {
        return gInstance;
    }
}
