/*
 * Stand-in for org.m4m.IProgressListener (Media for Mobile video transcoder, not reachable here):
 * what MediaComposer tells while it works. Progress runs from 0 to 1.
 */
package org.m4m;

public interface IProgressListener {
    void onMediaStart();

    void onMediaProgress(float progress);

    void onMediaDone();

    void onMediaPause();

    void onMediaStop();

    void onError(Exception exception);
}
