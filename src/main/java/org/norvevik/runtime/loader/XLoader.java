package org.norvevik.runtime.loader;

import android.app.Application;

import java.io.IOException;

/**
 * Selects the configured implementation and hooks the class loader for it.
 */
public class XLoader {

    private static final XLoader instance = new XLoader();
    /**
     * Guarded by the instance monitor and set before loading, so a failed load still blocks a
     * second call.
     */
    private Boolean initialized = false;

    /**
     * Initializes the loader for the given application; may only be called once.
     *
     * @param app the Android Application object
     */
    public static void initialize(Application app) {
        synchronized (instance) {
            if (instance.initialized) {
                throw new IllegalStateException("XLoader has already been initialized");
            }
            else instance.initialized = true;

            String cf = "";
            try {
                // On IOException cf keeps the "" default, which ImplSelector maps to DefaultImpl.
                cf = ImplConfig.read(app,"xms_impl", "f8899767eed20ec675527bdc363328bb785ba39303e663820b7c2f72a14af534", "");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Runs inside the lock, so a concurrent initialize waits and then gets
            // IllegalStateException.
            if (!instance.loadImplementation(app, cf))
                throw new IllegalStateException("Failed to hook class loader");
        }
    }

    private boolean loadImplementation(Application app, String impl) {
        // create the selected implementation and hook the class loader
        return ImplSelector.createImpl(app, impl).hookClassLoader();
    }

}
