/*
 * Works out whether any activity of the app is visible by counting start and stop callbacks across
 * all activities. It reports the user's presence through AuthManager when the app enters or leaves
 * the foreground. More starts than stops counts as foreground. The counters are static and shared
 * by every caller of isInForeground, while firstStart belongs to this callback instance.
 */
package com.renvarix.encuentra24;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvarix.encuentra24.firebase.AuthManager;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks{

    private static int startedCount;
    private static int stoppedCount;
    private static int resumedCount;
    private static int pausedCount;

    /**
     * Starts true so that the first start after launch, or after a return from background, marks a
     * logged-in user present and starts a session; every start clears it, so this runs once per
     * visible period.
     */
    private boolean firstStart = true;

    public ForegroundTracker() {
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedCount++;
        // App came to foreground
        if(firstStart && isInForeground()){
            AuthManager authManager = new AuthManager(activity.getApplicationContext());
            if(authManager.isLoggedIn()) {
                authManager.updatePresence(1, false ,null);
                authManager.initSession();
            }
        }
        firstStart = false;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        stoppedCount++;

        // App went to background
        if(!isInForeground() && !activity.isChangingConfigurations()){
            AuthManager authManager = new AuthManager(activity.getApplicationContext());
            if(authManager.isLoggedIn()) {
                authManager.updatePresence(0, false,null);
            }
            firstStart = true;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        pausedCount++;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    public static boolean isInForeground(){
        return startedCount > stoppedCount;
    }
}
