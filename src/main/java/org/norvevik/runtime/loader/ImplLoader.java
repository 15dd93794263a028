package org.norvevik.runtime.loader;

import android.app.Application;

/**
 * Makes the selected implementation side loadable. Only the Google side ships in this build and
 * its classes are on the application's own class path, so the Google loaders have nothing to hook
 * and succeed; the Huawei loader has no implementation to load and fails.
 */
abstract class ImplLoader {
    protected final Application app;

    ImplLoader(Application app) {
        this.app = app;
    }

    abstract boolean hookClassLoader();

    static class GmsImpl extends ImplLoader {
        GmsImpl(Application app) {
            super(app);
        }

        @Override
        boolean hookClassLoader() {
            return true;
        }
    }

    static class HmsImpl extends ImplLoader {
        HmsImpl(Application app) {
            super(app);
        }

        @Override
        boolean hookClassLoader() {
            // no Huawei implementation ships
            return false;
        }
    }

    /**
     * Google where it is available, else Huawei; Google always is here.
     */
    static class HybridImpl extends GmsImpl {
        HybridImpl(Application app) {
            super(app);
        }
    }

    static class DefaultImpl extends GmsImpl {
        DefaultImpl(Application app) {
            super(app);
        }
    }
}
