// Stand-in for Google Play services (play-services-base): the Play services app isn't on this
// device.
package com.google.android.gms.common.api;

/**
 * A pending result that may be known at once; the stand-in's always is.
 */
public class OptionalPendingResult<R extends Result> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }
}
