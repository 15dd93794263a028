/*
 * Marker interface for app event listeners. The nested Impl holds a Google listener in an XBox and
 * adds no behaviour of its own.
 */
package org.norvevik.ads.doubleclick;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XInterface;
import org.norvevik.g.utils.XObject;

public interface AppEventListener extends XInterface {

    class AppEventListenerImpl extends XObject implements AppEventListener {
        public AppEventListenerImpl(XBox xBox) {
            super(xBox);
        }
    }
}
