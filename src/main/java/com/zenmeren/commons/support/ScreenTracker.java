package com.zenmeren.commons.support;

/**
 * A screen that reports itself to analytics each time it is shown (BaseActivity.onResume).
 */
public interface ScreenTracker {

    void trackScreen();
}
