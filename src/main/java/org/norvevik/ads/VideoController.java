/*
 * Empty wrapper type whose constructor holds no Google instance.
 */
package org.norvevik.ads;

import org.norvevik.g.utils.XObject;

public final class VideoController extends XObject {
    protected VideoController(){
        super(null);
    }
}
