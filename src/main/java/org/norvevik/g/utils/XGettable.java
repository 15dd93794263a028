package org.norvevik.g.utils;

/**
 * A wrapper that can hand out the Google object it forwards to.
 */
public interface XGettable {
    Object getGInstance();
}
