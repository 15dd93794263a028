/*
 * Stand-in for org.m4m's IVideoEffect (Media for Mobile video transcoder, not reachable here): an
 * effect applied to each frame while transcoding.
 */
package org.m4m;

public interface IVideoEffect {
}
