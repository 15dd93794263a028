package org.norvevik.g.utils;

/**
 * Marks the wrapper interfaces, whose implementations stand for a Google listener.
 */
public interface XInterface {
}
