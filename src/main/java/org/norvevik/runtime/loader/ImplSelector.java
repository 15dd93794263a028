/*
 * Maps an implementation code to the ImplLoader variant bound to the application.
 */
package org.norvevik.runtime.loader;

import android.app.Application;

class ImplSelector {
    /**
     * Codes match exactly and case-sensitively; any other value gets DefaultImpl, while null
     * throws NullPointerException from the string switch.
     */
    static ImplLoader createImpl(Application app, String impl) {
        // configurate implement class to be loaded
        switch (impl) {
            case "G":
                return new ImplLoader.GmsImpl(app);
            case "H":
                return new ImplLoader.HmsImpl(app);
            case "HG":
                return new ImplLoader.HybridImpl(app);
            default:
                return new ImplLoader.DefaultImpl(app);
        }
    }
}
