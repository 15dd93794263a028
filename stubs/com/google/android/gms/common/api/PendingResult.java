// Stand-in for Google Play services (play-services-base): the Play services app isn't on this
// device. The stand-in's results are known when they are made; callbacks still come on the main
// thread, after the caller returns, as the real ones do.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
