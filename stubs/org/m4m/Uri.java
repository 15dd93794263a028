/*
 * Stand-in for org.m4m.Uri (Media for Mobile video transcoder, published only on a repository not
 * reachable here): the path of a media file.
 */
package org.m4m;

public class Uri {
    private final String string;

    public Uri(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }
}
