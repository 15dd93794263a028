/*
 * Provides the device location as a future. getMyLocation first asks the fused provider for its
 * cached last location; if that future fails, it requests fresh high-accuracy updates and
 * completes with the first one received. Both futures are built through FutureUtils.composeFuture,
 * whose lambdas report through the success and failure consumers they are given.
 */
package com.renvarix.encuentra24.utils;

import android.location.Location;
import android.os.Looper;

import com.renvarix.encuentra24.Encuentra24Application;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.Consumer;

import org.norvevik.g.location.LocationCallback;
import org.norvevik.g.location.LocationRequest;
import org.norvevik.g.location.LocationResult;
import org.norvevik.g.location.LocationServices;

public class LocationUtils {
    public static CompletableFuture<Location> getMyLocation() {
        // exceptionallyCompose switches to a live request only when the cached lookup fails, which
        // includes a null cached location.
        return getLastKnownLocation().
                exceptionallyCompose(throwable -> obtainNewLocation());
    }

    private static CompletableFuture<Location> obtainNewLocation() {
        return FutureUtils.composeFuture((success, failure) -> {
            LocationServices
                    .getFusedLocationProviderClient(Encuentra24Application.getContext())
                    .requestLocationUpdates(createAggressiveLocationRequest(),
                            createSingleResultLocationCallback(success),
                            Looper.getMainLooper());
        });
    }

    /**
     * The callback removes itself after its first result, so each request delivers one location
     * and then stops the updates.
     */
    private static LocationCallback createSingleResultLocationCallback(Consumer<Location> success) {
        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                success.accept(locationResult.getLastLocation());
                LocationServices.getFusedLocationProviderClient(Encuentra24Application.getContext()).removeLocationUpdates(this);
            }
        };
    }

    private static LocationRequest createAggressiveLocationRequest() {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.getPriorityHighAccuracy());
        // A 5 ms interval asks for updates as fast as the provider allows; only the first one is
        // used.
        request.setInterval(5L);
        return request;
    }

    private static CompletableFuture<Location> getLastKnownLocation() {
        return FutureUtils.composeFuture((success, failure) ->
                LocationServices.getFusedLocationProviderClient(Encuentra24Application.getContext()).getLastLocation()
                        .addOnSuccessListener(location -> {
                            if (location != null) {
                                success.accept(location);
                            } else {
                                // A null cached location is turned into a failure so that the
                                // fallback in getMyLocation runs.
                                failure.accept(new NullPointerException());
                            }
                        })
                        .addOnFailureListener(failure::accept));
    }
}
