package com.renvarix.encuentra24.testing;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.utils.LoginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Collection;
import java.util.Map;

import localserver.LocalApiServer;

/**
 * Base of the app's tests: a fresh local API server per test, the app pointed at it, and the
 * app's process-wide state (singletons, the stand-ins' stores, cookies) dropped after each test,
 * as a new process would start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final String[] STATEFUL = {
            "com.zenmeren.commons.Preferences", "com.zenmeren.commons.analytics.AnalyticsTracker",
            "com.renvarix.encuentra24.AppPreferences", "com.renvarix.encuentra24.Encuentra24Application",
            "com.renvarix.encuentra24.utils.LoginUtils", "com.renvarix.encuentra24.search.SearchFilterManager",
            "com.renvarix.encuentra24.ads.AdListCache", "com.renvarix.encuentra24.ads.AdSearchCache",
            "com.renvarix.encuentra24.ads.list.sort.SortHolder", "com.renvarix.encuentra24.ads.list.filters.FilterHolder",
            "com.renvarix.encuentra24.views.EmbeddedBanners", "com.renvarix.encuentra24.utils.GenericUtils",
            "com.google.firebase.auth.FirebaseAuth", "com.google.firebase.database.FirebaseDatabase",
            "com.google.firebase.storage.FirebaseStorage", "com.google.firebase.iid.FirebaseInstanceId",
            "com.facebook.login.LoginManager", "androidx.core.content.FileProvider"};

    static {
        // spinners tell of a selection as a device's do, once laid out, not at once
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    protected String baseUrl;
    protected final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        baseUrl = LocalApiServer.start(0);
        ApiRequest.setBaseUrl(baseUrl);
        CookieHandler.setDefault(new CookieManager());
    }

    /** The app started from its launcher in Panamá with this user's login restored, as after an earlier login. */
    protected void startLoggedIn(String email) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        host.launch(SplashActivity.class, launcher);
        host.tapText("Panamá");
        LoginUtils.getInstance().loginWithUser(email, "secreto1");
        host.launch(SplashActivity.class, launcher);
        host.waitFor("the chat sign-in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
    }

    /** Logs in with the login form on screen, on its "Iniciar sesion" tab. */
    protected void logInWithTheForm(String email) {
        host.tapText("Iniciar sesion");
        ((EditText) host.top().findViewById(R.id.edittext_login_email)).setText(email);
        ((EditText) host.top().findViewById(R.id.edittext_login_password)).setText("secreto1");
        host.top().findViewById(R.id.btn_login_login).performClick();
    }

    @After
    public void dropState() throws Exception {
        host.closeAll();
        LocalApiServer.stop();
        for (String name : STATEFUL) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || field.getType().isPrimitive() || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (!Modifier.isFinal(modifiers) && !(value instanceof String)) {
                    field.set(null, null);
                } else if (value != null && field.getType() == field.getDeclaringClass()) {
                    renew(value);
                }
            }
        }
    }

    /** A final singleton gets the fields of a newly made instance. */
    private static void renew(Object singleton) throws Exception {
        java.lang.reflect.Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(singleton, field.get(fresh));
            }
        }
    }
}
