/*
 * Stand-in for org.m4m.effects.RotateEffect (Media for Mobile video transcoder, not reachable
 * here): would turn each frame by the angle. The stand-in MediaComposer copies the file, which
 * keeps the source's rotation tag, so the picture comes out turned as it was; the effect holds
 * nothing.
 */
package org.m4m.effects;

import org.m4m.IEglUtil;
import org.m4m.IVideoEffect;

public class RotateEffect implements IVideoEffect {
    public RotateEffect(int angle, IEglUtil eglUtil) {
    }
}
