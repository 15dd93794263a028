/*
 * Stand-in for org.m4m's IEglUtil (Media for Mobile video transcoder, not reachable here): the
 * OpenGL helper video effects draw with. The stand-in draws nothing, so it has no members.
 */
package org.m4m;

public interface IEglUtil {
}
