package com.renvarix.encuentra24;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zenmeren.commons.BaseApplication;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.renvarix.encuentra24.activities.Encuentra24MainActivity;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.ChatPendingMessage;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.SearchFilter;
import com.renvarix.encuentra24.notifications.NotificationChannels;
import com.renvarix.encuentra24.tracking.FacebookTracker;
import com.renvarix.encuentra24.tracking.GoogleAdsTracker;
import com.renvarix.encuentra24.tracking.HuaweiAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The application: translations, analytics backends and the state shared by every screen (the
 * category tree of the current country, chat messages waiting to be sent, the open chat room).
 */
public class Encuentra24Application extends BaseApplication {

    /**
     * Room of the chat on screen; pushes for it are not shown as notifications.
     */
    public static String currentChatRoomId = "";

    /**
     * Set when a deep link stored the first country; the main screen then reloads its content.
     */
    public static boolean firstCountrySelected;

    /**
     * Chat messages written while offline or without a valid token, oldest first.
     */
    public static final LinkedList<ChatPendingMessage> pendingMessages = new LinkedList<>();

    /**
     * Milliseconds PendingMessageSender waits before sending a failed message again.
     */
    public static long retryDelay = 5000L;

    /**
     * Values kept for the session only; cleared on logout.
     */
    public static final HashMap<String, Object> sessionData = new HashMap<>();

    private static final LocaleManager localeManager = new LocaleManager();

    /**
     * Categories by the key of their parent in the category tree ("0" holds the top level).
     */
    private HashMap<String, List<Category>> categoryMap;
    private final HashMap<String, Category> categoriesBySlug = new HashMap<>();
    private final HashMap<String, String> parentKeys = new HashMap<>();

    private boolean initialized;

    public static Encuentra24Application getInstance() {
        return (Encuentra24Application) instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static LocaleManager getLocaleManager() {
        return localeManager;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The preferences hold the language chosen in the settings, which the translations use.
        AppPreferences.getInstance();
        initTranslations();
        // The screens read the language from the preferences: the device's until one is chosen.
        if (AppPreferences.getInstance().getLanguage() == null) {
            setLanguage(getDeviceLanguage());
        }

        AnalyticsTracker.getInstance().addTracker(
                new com.zenmeren.analytics.AnalyticsTracker(this, getString(R.string.ga_tracking_id)));
        AnalyticsTracker.getInstance().addEventTracker(new FacebookTracker());
        AnalyticsTracker.getInstance().addEventTracker(new GoogleAdsTracker());
        AnalyticsTracker.getInstance().addEventTracker(new HuaweiAnalyticsTracker());

        NotificationChannels.createChannels();
        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    @Override
    protected int getTranslationResourceId() {
        return R.raw.translations;
    }

    /**
     * The intent that opens the app once the splash screen has restored the session. From then on
     * the app counts as initialized.
     */
    public Intent getLaunchIntent() {
        initialized = true;
        return new Intent(this, Encuentra24MainActivity.class);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Category names and counts belong to one country, so the tree is dropped and loaded again.
     */
    public void onCountryChanged() {
        categoryMap = null;
        categoriesBySlug.clear();
        parentKeys.clear();
    }

    /**
     * Stores the tree of the category service (a root node without data).
     */
    public void setCategoryTree(Node<Category> root) {
        onCountryChanged();
        categoryMap = new HashMap<>();
        addCategories(root, "0");
    }

    private void addCategories(Node<Category> parent, String parentKey) {
        List<Category> list = new ArrayList<>();
        for (Node<Category> child : parent.getChildren()) {
            Category category = child.getData();
            list.add(category);
            categoriesBySlug.put(category.getSlug(), category);
            parentKeys.put(category.getSlug(), parentKey);
            addCategories(child, category.getSlug());
        }
        if (!list.isEmpty()) {
            categoryMap.put(parentKey, list);
        }
    }

    public HashMap<String, List<Category>> getCategoryMap() {
        return categoryMap;
    }

    /**
     * The children of the category with this slug ("0" for the top level), or null.
     */
    public List<Category> getCategories(String parentKey) {
        return categoryMap == null ? null : categoryMap.get(parentKey);
    }

    public Category getCategory(String slug) {
        return slug == null ? null : categoriesBySlug.get(slug);
    }

    public Category findCategory(String slug) {
        return getCategory(slug);
    }

    public Category findCategoryBySlug(String slug) {
        return getCategory(slug);
    }

    public Category getCategoryBySlug(String slug) {
        return getCategory(slug);
    }

    public boolean categoryHasMap(String slug) {
        Category category = getCategory(slug);
        return category != null && category.isHasMap();
    }

    /**
     * The key of the search fields of a category: its fieldset.
     */
    public String getSearchFieldsKey(String slug) {
        Category category = getCategory(slug);
        return category == null ? null : category.getFieldset();
    }

    /**
     * One "withcat" filter per level from the top category down to this one, as the category
     * browser builds them.
     */
    public List<SearchFilter> getSearchFilters(String slug) {
        LinkedList<SearchFilter> filters = new LinkedList<>();
        Category category = getCategory(slug);
        while (category != null) {
            String parentKey = parentKeys.get(category.getSlug());
            SearchFilter filter = new SearchFilter();
            filter.setField("withcat");
            filter.setSlug(category.getSlug());
            filter.setParentSlug(parentKey);
            filter.setName(category.getName());
            filters.addFirst(filter);
            category = getCategory(parentKey);
        }
        return filters;
    }

    public SimpleExoPlayer createVideoPlayer() {
        return new SimpleExoPlayer.Builder(this).build();
    }

    /**
     * The detail screen releases its player when it closes, so each call hands out a new one.
     */
    public SimpleExoPlayer getExoPlayer() {
        return createVideoPlayer();
    }

    /**
     * Switches the language of the translations and of the app's resources.
     */
    public static class LocaleManager {

        public void setLocale(String language) {
            Encuentra24Application application = getInstance();
            application.setLanguage(language);

            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration(application.getResources().getConfiguration());
            configuration.setLocale(locale);
            application.getResources().updateConfiguration(configuration, application.getResources().getDisplayMetrics());
        }
    }
}
