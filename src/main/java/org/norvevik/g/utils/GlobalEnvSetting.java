package org.norvevik.g.utils;

/**
 * Tells which services the wrappers route to. Only the Google side ships in this build, so the
 * device is never treated as a Huawei (HMS) one.
 */
public final class GlobalEnvSetting {
    private GlobalEnvSetting() {
    }

    public static boolean isHms() {
        return false;
    }
}
