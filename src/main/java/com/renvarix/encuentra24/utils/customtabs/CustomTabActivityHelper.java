/*
 * Opens a Uri in a Custom Tab of the browser that CustomTabsClient.getPackageName picks, or hands
 * it to a fallback when none is found, and keeps an optional service binding for preloading.
 * bindCustomTabsService starts the binding, the connection callbacks fill or clear client and
 * report to the ConnectionCallback, mayLaunchUrl opens a session lazily on that client, and
 * unbindCustomTabsService drops all three pieces of state. mayLaunchUrl returns false until the
 * service has connected.
 */
package com.renvarix.encuentra24.utils.customtabs;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.List;

/**
 * Opens links in a Chrome Custom Tab, or hands them to the fallback when no browser offers the
 * Custom Tabs service. A bound helper keeps the service connection so pages can be preloaded.
 */
public class CustomTabActivityHelper {

    /**
     * Created lazily by mayLaunchUrl and cleared whenever the client goes away, since a session is
     * made from one client.
     */
    private CustomTabsSession customTabsSession;
    private CustomTabsClient client;
    private CustomTabsServiceConnection connection;
    private ConnectionCallback connectionCallback;

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        String packageName = CustomTabsClient.getPackageName(activity, null);

        // Null means no installed browser offers the Custom Tabs service; with no fallback the
        // link is then not opened at all.
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
        } else {
            // Pins the intent to the found package so the tab opens in that browser.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.connectionCallback = connectionCallback;
    }

    public void bindCustomTabsService(Activity activity) {
        // Skips binding once the service has connected.
        if (client != null) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            return;
        }

        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient tabsClient) {
                client = tabsClient;
                // Warms up the browser process so a later launch opens faster; the flags argument
                // is 0.
                client.warmup(0L);
                if (connectionCallback != null) {
                    connectionCallback.onCustomTabsConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The session was made from the lost client, so both are dropped; mayLaunchUrl
                // starts a new session after a reconnect.
                client = null;
                customTabsSession = null;
                if (connectionCallback != null) {
                    connectionCallback.onCustomTabsDisconnected();
                }
            }
        };
        CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
    }

    public void unbindCustomTabsService(Activity activity) {
        if (connection == null) {
            return;
        }
        // unbindService does not lead to onServiceDisconnected, so the state is cleared here by
        // hand.
        activity.unbindService(connection);
        client = null;
        customTabsSession = null;
        connection = null;
    }

    /**
     * Tells the browser which page will probably open next. False while no service is bound.
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        if (client == null) {
            return false;
        }
        if (customTabsSession == null) {
            // newSession can return null, which the next line turns into false.
            customTabsSession = client.newSession(null);
        }
        return customTabsSession != null && customTabsSession.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }

    public interface ConnectionCallback {
        void onCustomTabsConnected();

        void onCustomTabsDisconnected();
    }

    /**
     * Opens the link some other way when Custom Tabs are not available.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }
}
