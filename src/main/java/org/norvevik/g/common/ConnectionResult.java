/*
 * Holds a Google connection result passed to OnConnectionFailedListener; it adds no methods of its
 * own.
 */
package org.norvevik.g.common;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;

public class ConnectionResult extends XObject {
    public ConnectionResult(XBox xBox) {
        super(xBox);
    }
}
