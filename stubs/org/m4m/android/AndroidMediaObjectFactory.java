/*
 * Stand-in for org.m4m.android.AndroidMediaObjectFactory (Media for Mobile video transcoder, not
 * reachable here). The stand-in transcoder reads and writes plain files, so it needs nothing from
 * the context; the OpenGL helper it hands out is a marker.
 */
package org.m4m.android;

import android.content.Context;

import org.m4m.IAndroidMediaObjectFactory;
import org.m4m.IEglUtil;

public class AndroidMediaObjectFactory implements IAndroidMediaObjectFactory {
    private final IEglUtil eglUtil = new IEglUtil() {
    };

    public AndroidMediaObjectFactory(Context context) {
    }

    @Override
    public IEglUtil getEglUtil() {
        return eglUtil;
    }
}
