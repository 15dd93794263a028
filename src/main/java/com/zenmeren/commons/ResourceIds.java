/*
 * Fixed resource IDs for dialog titles and the OK button, passed by BaseActivity to getString.
 */
package com.zenmeren.commons;

public final class ResourceIds {

    public static final class DialogStrings {
        public static final int ERROR_TITLE = 2131887151;
        public static final int INFO_TITLE = 2131887238;
        public static final int OK_BUTTON = 2131887307;
    }

}
