package com.renvarix.encuentra24.utils;

import android.location.Location;
import android.os.Looper;

import com.renvarix.encuentra24.Encuentra24Application;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.Consumer;

import org.norvevik.g.d.d_2;

public class LocationUtils {
    public static CompletableFuture<Location> getMyLocation() {
        return getLastKnownLocation().
                exceptionallyCompose(throwable -> obtainNewLocation());
    }

    private static CompletableFuture<Location> obtainNewLocation() {
        return FutureUtils.composeFuture((success, failure) -> {
            org.norvevik.g.d.f
                    .a(Encuentra24Application.getContext())
                    .a(createAggressiveLocationRequest(),
                            createSingleResultLocationCallback(success),
                            Looper.getMainLooper());
        });
    }

    private static org.norvevik.g.d.c_2 createSingleResultLocationCallback(Consumer<Location> success) {
        return new org.norvevik.g.d.c_2() {
            @Override
            public void onLocationResult(org.norvevik.g.d.e_2 locationResult) {
                success.accept(locationResult.a());
                org.norvevik.g.d.f.a(Encuentra24Application.getContext()).a(this);
            }
        };
    }

    private static org.norvevik.g.d.d_2 createAggressiveLocationRequest() {
        org.norvevik.g.d.d_2 request = org.norvevik.g.d.d_2.b();
        request.a(d_2.a());
        request.a(5L);
        return request;
    }

    private static CompletableFuture<Location> getLastKnownLocation() {
        return FutureUtils.composeFuture((success, failure) ->
                org.norvevik.g.d.f.a(Encuentra24Application.getContext()).a()
                        .a(location -> {
                            if (location != null) {
                                success.accept(location);
                            } else {
                                failure.accept(new NullPointerException());
                            }
                        })
                        .a(failure::accept));
    }
}
