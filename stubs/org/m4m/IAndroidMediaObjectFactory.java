/*
 * Stand-in for org.m4m.IAndroidMediaObjectFactory (Media for Mobile video transcoder, not
 * reachable here): what gives MediaComposer and its effects the device's media objects.
 */
package org.m4m;

public interface IAndroidMediaObjectFactory {
    IEglUtil getEglUtil();
}
