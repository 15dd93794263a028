package org.norvevik.g.common.api;

import org.norvevik.g.utils.XBox;
import org.norvevik.g.utils.XObject;

/**
 * Wraps a Google Api, the name of an API an ExtensionApiClient is built for.
 */
public class Api extends XObject {
    public Api(XBox xBox) {
        super(xBox);
    }
}
