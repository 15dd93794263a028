/*
 * Base application that registers itself as the static instance, caches the version name and
 * process ID, and holds translation tables keyed first by language and then by English text.
 * Translations are only loaded when a subclass calls initTranslations; until then the table is
 * null and translate fails with a NullPointerException. The language comes from Preferences if one
 * was saved, otherwise from the device locale. Activity lifecycle callbacks count started
 * activities to track whether the app is in the foreground, ignoring stops caused by configuration
 * changes.
 */
package com.zenmeren.commons;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenmeren.commons.support.ResourceUtils;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Base class for all Applications
 */
public abstract class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Assigned in onCreate before initialize runs, so code called during initialize can already
     * use getInstance.
     */
    protected static BaseApplication instance;

    /**
     * Outer key is a language code; the inner table maps English source text to its translation.
     */
    private Hashtable<String, Hashtable<String, String>> translations;

    /**
     * Language used for translations
     */
    private String language;

    /**
     * UNIX process ID
     */
    private int processId;

    /**
     * The version name, as shown to the users
     */
    private String versionName;

    /**
     * If the application is in the foreground at the moment
     */
    private boolean isForeground = false;

    private int startedActivityCount = 0;
    private boolean stoppedForConfigChange = false;

    @Override
    public void onCreate() {
        BaseApplication.instance = this;
        // initialize runs before super.onCreate and before the lifecycle callbacks are registered.
        this.initialize();
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public void setInstance(BaseApplication instance) {
        BaseApplication.instance = instance;
    }

    /**
     * Called by onCreate, so it is executed before the first activity
     */
    public void initialize() {
        // Called for its side effect of caching versionName.
        this.getVersionName();
        this.processId = android.os.Process.myPid();
    }

    protected void initTranslations() {
        this.translations = new Hashtable<String, Hashtable<String, String>>();
        loadTranslations(getTranslationResourceId());

        // A saved language wins; if Preferences has not been created yet or holds no language, the
        // device language is used.
        this.language = getSavedLanguage();
        if (this.language == null) {
            this.language = BaseApplication.getDeviceLanguage();
        }
    }

    protected abstract int getTranslationResourceId();

    private void loadTranslations(int resourceId) {
        ResourceUtils.loadTranslations(this, resourceId, translations);
    }

    public void setLanguage(String language) {
        this.language = language;
        saveLanguage(language);
    }

    private void saveLanguage(String language) {
        Preferences.getInstance().setLanguage(language);
    }

    private String getSavedLanguage() {
        if (Preferences.getInstance() == null) {
            return null;
        }
        return Preferences.getInstance().getLanguage();
    }

    public String translate(String text) {
        return translateWithLanguage(text, language);
    }

    public String translateWithLanguage(String text, String language) {
        // A missing language table or missing key falls through to the original text; for example
        // translate("Cancel") with no entry for the current language returns "Cancel".
        Hashtable<String, String> languageTranslations = translations.get(language);
        if (languageTranslations != null) {
            String translatedText = languageTranslations.get(text);
            if (translatedText != null) {
                text = translatedText;
            }
        }

        // parse the \n's output as newline, used in the translations
        text = text.replace("\\n", "\n");

        return text;
    }

    public String translateResource(int resourceId) {
        String englishText = getString(resourceId);
        return translate(englishText);
    }

    public String getVersionName() {
        // Looked up once and cached; if the lookup fails the field stays null and the lookup is
        // retried on the next call.
        if (versionName == null) {
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    public boolean isInForeground() {
        return isForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        // Only the first started activity marks the app as foreground, and not when the last stop
        // came from a configuration change such as a rotation.
        if (startedActivityCount == 1 && !stoppedForConfigChange) {
            // changed from background to foreground
            onEnterForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Recorded on every stop so the following start knows why the count dropped; during a
        // rotation the old activity stops (count 1 to 0, flag true, no background) and the new one
        // starts (count 0 to 1, flag still true, no foreground).
        stoppedForConfigChange = activity.isChangingConfigurations();
        startedActivityCount--;
        if (startedActivityCount == 0 && !stoppedForConfigChange) {
            // changed from foreground to background
            onEnterBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public void onEnterForeground() {
        isForeground = true;
    }

    public void onEnterBackground() {
        isForeground = false;
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
