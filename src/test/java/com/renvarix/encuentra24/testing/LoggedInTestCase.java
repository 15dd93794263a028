package com.renvarix.encuentra24.testing;

import android.content.Intent;

import com.renvarix.encuentra24.activities.SplashActivity;
import com.renvarix.encuentra24.utils.LoginUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Tests that start logged in: the app from its launcher, Panamá chosen, then Ana (50 credits in
 * the seed) logs in with her mobile number and password on the profile tab, which then shows her
 * profile and her ads. Tests may ask the local server what it holds, with the app's session.
 */
public abstract class LoggedInTestCase extends AppTestCase {

    protected void startApp() {
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.tapText("Panamá");
    }

    protected void startLoggedIn() {
        startApp();
        host.tapText("Perfil");
        logInWithTheForm("61234567");
        host.waitFor("the login", () -> LoginUtils.getInstance().getCurrentUser() != null);
        host.waitFor("her ads", () -> shows("#1034"));
    }

    protected boolean shows(String text) {
        return AppHost.visibleTexts(host.top()).contains(text);
    }

    /** GET of an API path ("/user", "/list?id=1034") on the local server, as the app's session. */
    protected JSONObject server(String path) throws Exception {
        try (InputStream in = new URL(baseUrl + "/api.php/v1" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
