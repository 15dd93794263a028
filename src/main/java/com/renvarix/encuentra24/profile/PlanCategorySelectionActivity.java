/*
 * Shows the membership plans for each category as tabbed pages and lets the user pick one and buy
 * it. onCreate reads the extras, prepares the header views and starts a chain of calls. The
 * current user is loaded first, and the per-category plans are loaded afterwards whether or not
 * that succeeds. The plans response builds one fragment page per category, tells the fragments
 * which plan the user has, and picks the first tab. Fragments report choices back through
 * PlanCallback, and the buy button either opens the payment screens for a priced plan or sends a
 * free-plan payment whose result updates the stored user and the live fragments. Changing tabs
 * repaints the header with a circular reveal, and a finish broadcast closes the screen.
 */
package com.renvarix.encuentra24.profile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.material.tabs.TabLayout;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.api.adpay.AdPayParser;
import com.renvarix.encuentra24.api.adpay.AdPayResponse;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.user.UserResult;
import com.renvarix.encuentra24.api.userinfo.UserInfoRequest;
import com.renvarix.encuentra24.api.payment.PaymentRequest;
import com.renvarix.encuentra24.net.api.userplan.UserPlansParser;
import com.renvarix.encuentra24.net.api.userplan.UserPlansRequest;
import com.renvarix.encuentra24.net.api.userplan.UserPlansResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.login.UpdateUserJob;
import com.renvarix.encuentra24.model.AdPay;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.CategoryUserPlans;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.model.UserPlan;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.LoginUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java9.util.function.Predicate;
import java9.util.stream.IntStream;
import java9.util.stream.StreamSupport;

/**
 * Serves as the CallListener for both the plan-list call and the free-plan payment call, which
 * onCallObtained tells apart by tag. It also serves as the callback the plan fragments use to
 * report selections.
 */
public class PlanCategorySelectionActivity extends DeepLinkActivity implements CallListener, PlanSelectionFragment.PlanCallback {

    /**
     * Plan the user last picked in any fragment. It is null until a pick is made, and while it is
     * null the buy button only shows a toast. getCurrentPlan returns this field.
     */
    private UserPlan selectedPlan;
    /**
     * Plan a fragment reported through selectPlan. It is compared by reference with the picked
     * plan to choose between the extend and modify labels.
     */
    private UserPlan currentUserPlan;
    /**
     * Radio of the last picked plan. It is unchecked when a different plan is picked, so only one
     * radio stays checked across all pages.
     */
    private AppCompatRadioButton checkedRadio;
    /**
     * A single instance refilled on every buy click. The free payment request and the post-payment
     * user update both read its id.
     */
    private final PayItem payItem = new PayItem();

    /**
     * Plan id from the extras. A successful user-info response overwrites it, and it is then
     * passed to every new fragment and used to find the plan to preselect.
     */
    private String memberPlan;
    /**
     * Category to open first. It comes from the extras or from a fragment through
     * saveCategorySlug, and null means the first page.
     */
    private String categorySlug;
    private ViewPager viewPager;
    private PlanPagerAdapter pagerAdapter;
    private Button buyButton;
    private TabLayout tabLayout;
    private View revealView;
    private View backgroundView;
    private Toolbar toolbar;
    /**
     * When true, the last tab change began with a finger on a tab, so touchX and touchY already
     * hold the raw screen point. onPageSelected uses this flag once and then clears it.
     */
    private boolean userTouching;
    private float touchX;
    private float touchY;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Tracks whether the receiver is registered. The receiver unregisters itself before finishing,
     * so onDestroy must skip unregistering in that case.
     */
    private boolean receiverRegistered;
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored.
            if ("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY".equals(intent.getAction())) {
                // Unregistering here and clearing the flag before finish() keeps onDestroy from
                // unregistering a second time.
                unregisterReceiver(finishReceiver);
                receiverRegistered = false;
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_category_selection);

        // Extras are read before any network call so that memberPlan and categorySlug are set when
        // the responses arrive.
        readIntentExtras();

        // Finds the toolbar, tabs and header views. setupBuyButton starts the calls whose
        // callbacks use these views, so this must run first.
        initViews();

        // Besides the button, this finds the pager and starts the user-then-plans loading chain.
        setupBuyButton();
        // Registered here and released either by the receiver itself or by onDestroy.
        registerFinishReceiver();

    }

    private void initViews() {
        //---------------------------------------------------------------------------
        // Preparar la toolbar
        //---------------------------------------------------------------------------
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        // The toolbar must be assigned before setupLayoutInsets, which replaces its layout params.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_MEMBRESIAS));
        tabLayout = (TabLayout) findViewById(R.id.tab_plans);
        revealView = findViewById(R.id.reveal);
        backgroundView = findViewById(R.id.background);
        setupLayoutInsets();
    }

    private void registerFinishReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvarix.encuentra24.ACTION_FINISH_ACTIVITY");
        registerReceiver(finishReceiver, intentFilter);
        receiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        // Skipped when the finish broadcast has already unregistered the receiver.
        if (receiverRegistered) {
            unregisterReceiver(finishReceiver);
        }
        super.onDestroy();
    }

    /**
     * A missing bundle or key leaves the field null. A user-info response can still fill
     * memberPlan later.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("EXTRA_KEY_INTENT_MEMBER_PLAN")) {
                memberPlan = bundle.getString("EXTRA_KEY_INTENT_MEMBER_PLAN");
            }
            if (bundle.containsKey("EXTRA_KEY_INTENT_CATEGORY")) {
                categorySlug = bundle.getString("EXTRA_KEY_INTENT_CATEGORY");
            }
        }
    }

    /**
     * The pager is found here and not in initViews, and it must exist before the plans response
     * calls setAdapter on it.
     */
    private void setupBuyButton() {
        viewPager = (ViewPager) findViewById(R.id.tab_viewpager);
        buyButton = (Button) findViewById(R.id.btn_buy);
        buyButton.setText(ResourceUtils.getString(R.string.TR_COMPRAR_MEMBRESIA));
        buyButton.setOnClickListener(this::onBuyButtonClicked);
        // Starts the loading chain: user info first, then category plans.
        loadCurrentUser();
    }

    /**
     * Copies the chosen plan's id, fee and name into the shared payItem, sends an analytics event
     * and goes on to payment. If no plan is chosen it shows a toast asking for one.
     */
    private void onBuyButtonClicked(View v) {
        if (selectedPlan != null) {
            payItem.setId(selectedPlan.getPlan());
            payItem.setFee(selectedPlan.getFee());
            payItem.setDescr(selectedPlan.getName());

            AnalyticsTracker.getInstance().trackEvent("PAYMENT", "USER_PLAN_SELECTED",
                    selectedPlan.getPlan());

            startPayment();
        } else {
            Toast.makeText(this, ResourceUtils.getString(R.string.TR_SELECCIONE_MEMBRESIA), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Must run after setupWithViewPager so the tab views exist. The tab strip is the TabLayout's
     * first child, and its children are the tab views in page order.
     */
    private void setupTabListeners() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
            View tab = tabs.getChildAt(i);
            // onTabTouch returns false, so the tab still gets the touch and handles its own click.
            tab.setOnTouchListener(this::onTabTouch);
        }

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(final int position) {

                // A swipe or a programmatic select has no touch point, so the reveal starts from
                // the centre of the selected tab. For example, a tab on screen at x=200 with width
                // 121 gives touchX = 200 + 60 = 260, because the width is halved in integer
                // division.
                if (!userTouching) {
                    int[] coordinates = new int[2];
                    //noinspection ConstantConditions
                    ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(position).getLocationOnScreen(coordinates);
                    touchX = coordinates[0] + ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(position).getWidth() / 2;
                    touchY = coordinates[1] + ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(position).getHeight() / 2;
                } else {
                    // Clearing the flag means the next change without a touch falls back to the
                    // tab centre.
                    userTouching = false;
                }

                // The circular reveal needs API 21. Older versions switch the background colour at
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    revealCircular(position);
                } else {
                    int color = pagerAdapter.getCategoryColor(position);
                    backgroundView.setBackgroundColor(color);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        };

        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Keeps only ACTION_DOWN, in raw screen coordinates, to match the getLocationOnScreen values
     * used in onPageSelected.
     */
    private boolean onTabTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            userTouching = true;
            touchX = event.getRawX();
            touchY = event.getRawY();
        }
        return false;
    }

    /**
     * With a slug, the loop looks at every category and posts a tab selection for each match
     * without stopping at the first one. Selecting the tab moves the pager, and the pager fires
     * onPageSelected. With no slug, or a slug that matches nothing, the first page's colour is
     * applied after the pager has had a layout pass.
     */
    private void selectInitialCategory() {
        if (categorySlug != null) {
            // Tenemos una categoria que queremos preseleccionar
            List<CategoryUserPlans> categoryUserPlans = pagerAdapter.getCategoryPlans();
            boolean found = false;
            for (int i = 0, size = categoryUserPlans.size(); i < size; i++) {
                CategoryUserPlans plans = categoryUserPlans.get(i);
                if (categorySlug.equals(plans.getCategorySlug())) {
                    selectTab(i);
                    found = true;
                }
            }
            // The pager is already on page 0 here, so the listener is called directly to paint
            // that category's colour.
            if (!found)
                viewPager.post(this::selectDefaultPageForCategory);
        } else {
            // Preseleccionar la categoria por defecto
            viewPager.post(this::selectDefaultPage);
        }
    }

    private void selectDefaultPageForCategory() {
        // Calls the listener directly instead of changing page, so the header gets page 0's colour
        // from the tab centre.
        pageChangeListener.onPageSelected(0);
    }

    private void selectDefaultPage() {
        // La página por defecto siempre es la primera
        pageChangeListener.onPageSelected(0);
    }

    /**
     * Selecciona un tab determinado.
     *
     * @param position porsicion del tab a seleccionar
     */
    private void selectTab(int position) {
        // Posted so it runs after the tabs have been laid out.
        tabLayout.post(() -> selectTabAt(position));
    }

    private void selectTabAt(int position) {
        // getTabAt returns null for an out-of-range position. Positions passed here come from the
        // adapter's own list.
        tabLayout.getTabAt(position).select();
    }

    /**
     * Cambia el color del toolbar con una animación
     * @param newPosition posición de la página seleccionada
     */
    private void revealCircular(final int newPosition) {
        // The reveal view becomes visible and grows as a circle from the touch point. The radius
        // is 1.2 times its larger side; for example, a 1080×400 view gives 1296.
        revealView.setVisibility(View.VISIBLE);

        final float radius = Math.max(revealView.getWidth(), revealView.getHeight()) * 1.2f;
        final Animator animator =
                ViewAnimationUtils.createCircularReveal(revealView,
                        (int) touchX,
                        (int) touchY,
                        0, radius);
        animator.setDuration(750L);
        animator.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The old colour still on the reveal view is copied to the background first, so
                // the previous colour shows around the growing circle. The reveal view then takes
                // the new category's colour. The cast expects a colour background or none.
                ColorDrawable source = (ColorDrawable) revealView.getBackground();
                if (source != null) {
                    // Establecer el color que había antes de la animación
                    backgroundView.setBackgroundColor(source.getColor());
                }
                revealView.setBackgroundColor(pagerAdapter.getCategoryColor(newPosition));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The background takes the colour of the tab selected now, not newPosition, so it
                // ends right even if the tab changed during the 750 ms. The reveal view is then
                // hidden, but it keeps its colour for the next animation to copy.
                backgroundView.setBackgroundColor(pagerAdapter.getCategoryColor(tabLayout.getSelectedTabPosition()));
                revealView.setVisibility(View.INVISIBLE);
            }
        });

        animator.start();
    }

    /**
     * On API 21 and up, the toolbar is pushed down by the status bar height. The header views are
     * sized in a posted step so that the tab layout's height is known.
     */
    private void setupLayoutInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int statusBarHeight = getStatusBarHeight();
            params.setMargins(0, statusBarHeight, 0, 0);
            toolbar.setLayoutParams(params);
            tabLayout.post(this::applyLayoutWithStatusBar);
        } else {
            tabLayout.post(this::applyLayoutWithoutStatusBar);
        }
    }

    private void applyLayoutWithStatusBar() {
        int tabHeight = tabLayout.getHeight();
        // The header height is the status bar plus the action bar plus the tabs; for example, 63 +
        // 147 + 144 gives 354 px. The same params object is given to both views so they stay the
        // same size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                getStatusBarHeight() + getActionBarHeight() + tabLayout.getHeight());
        backgroundView.setLayoutParams(params);
        revealView.setLayoutParams(params);
    }

    private void applyLayoutWithoutStatusBar() {
        int tabHeight = tabLayout.getHeight();
        // The same as above, but without the status bar height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                getActionBarHeight() + tabLayout.getHeight());
        backgroundView.setLayoutParams(params);
        revealView.setLayoutParams(params);
    }

    /**
     * Looks up the platform status_bar_height dimension. The result is 0 when the resource is not
     * found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Resolves the theme's actionBarSize to pixels. The result is 0 when the attribute is not
     * defined.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated. Returning true still allows the options menu to be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------
    // Obtenemos los datos desde el servicio
    //----------------------------------------------------------------------------------------------

    private void loadCurrentUser() {
        // The response arrives off the UI thread, so it is handed over with runOnUiThread. On
        // success the user is stored globally and memberPlan is taken from them. Success, failure
        // and error all go on to loadCategoryPlans. When offline, a dialog lets the user retry
        // from this step.
        if (NetworkUtils.isNetworkAvailable(this)) {
            CachedCallService service = new CachedCallService<>(new UserParser());
            service.executeAsync(new UserInfoRequest(), new CallListener() {
                @Override
                public void onCallObtained(String op, ServiceResponse serviceResponse) {
                    runOnUiThread(() -> handleUserInfoResult(serviceResponse));
                }

                private void handleUserInfoResult(ServiceResponse serviceResponse) {
                    // Any other response type, or an unsuccessful one, keeps the memberPlan from
                    // the extras.
                    if (serviceResponse.isSuccess() && serviceResponse instanceof UserResult) {
                        LoginUtils.getInstance().setCurrentUser(((UserResult) serviceResponse).getUser());
                        memberPlan = ((UserResult) serviceResponse).getUser().getMemberPlan();
                    }
                    loadCategoryPlans();
                }

                @Override
                public void onError(ServiceError error) {
                    // Ha fallado pero debemos seguir y obtener los planes por categoría
                    runOnUiThread(() -> loadCategoryPlans());
                }
            });
        } else {
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(view -> retryLoadUser(dialog, view));
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    /**
     * Dismisses the dialog and starts the chain again from the user call.
     */
    private void retryLoadUser(NetworkConnectionDialog dialog, View view) {
        dialog.dismiss();
        loadCurrentUser();
    }

    /**
     * Shows the progress dialog, then requests the plans with this activity as listener.
     * onCallObtained or onError then routes the result. When offline, a dialog lets the user retry
     * this step.
     */
    private void loadCategoryPlans() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            //---------------------------------------------------------------------------
            // Obtener los planes por categoría
            //---------------------------------------------------------------------------
            showProgressDialog(false);
            CachedCallService service = new CachedCallService<>(new UserPlansParser());
            // Cached responses are reused for up to the default time-to-live.
            service.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
            service.executeAsync(new UserPlansRequest(), this);
        } else {
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(view -> retryLoadPlans(dialog, view));
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void retryLoadPlans(NetworkConnectionDialog dialog, View view) {
        dialog.dismiss();
        loadCategoryPlans();
    }

    /**
     * A nonzero fee launches the payment-methods screen with a one-item list. A zero fee pays
     * straight away through payFreePlan.
     */
    private void startPayment() {
        // Pagamos sin ningún método si el plan es gratuito; si no, se lanza la pantalla
        // de métodos de pago.
        if (payItem.getFee() != 0) {
            ArrayList<PayItem> payItems = new ArrayList<>();
            payItems.add(payItem);
            AnalyticsTracker.getInstance().trackEvent("PAYMENT", "PAYMENT_FROM_USER_PLAN",
                    payItems.get(0).getId());
            LaunchUtils.launchPaymentResumeMethodsActivity(this, payItems, null, false,
                    true, true, false);
        } else {
            payFreePlan();
        }
    }

    /**
     * Sends a payment request for the free plan's id. The result comes back to onCallObtained or
     * onError. When offline, a dialog lets the user retry.
     */
    private void payFreePlan() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);
            CachedCallService service = new CachedCallService<>(new AdPayParser());
            service.setCacheMaxAge(StaticResources.SERVICE_TTL_DEFAULT);
            service.executeAsync(new PaymentRequest(payItem.getId(), "null", null), this);
        } else {
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(view -> retryPayment(dialog, view));
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }


    }

    /**
     * Dismisses the dialog and tries the free payment again.
     */
    private void retryPayment(NetworkConnectionDialog dialog, View view) {
        dialog.dismiss();
        payFreePlan();
    }

    @Override
    public void onCallObtained(String callTag, ServiceResponse serviceResponse) {
        // Only these two tags are handled, and each result is moved to the UI thread. Any other
        // tag is ignored.
        if ("SERVICE_GET_USER_PLAN".equals(callTag)) {
            runOnUiThread(() -> handleUserPlanResult(serviceResponse));
        } else if ("USER_PAY".equals(callTag)) {
            runOnUiThread(() -> handleUserPayResult(serviceResponse));
        }
    }

    /**
     * The progress dialog is dismissed first in every case. A successful response of another type
     * does nothing. An empty plan list shows a toast and finishes the screen, and a failed
     * response shows the generic error dialog.
     */
    private void handleUserPlanResult(ServiceResponse serviceResponse) {
        dismissProgressDialog();
        if (serviceResponse.isSuccess()) {
            //-----------------------------------------------------------------------
            // Resultado correcto
            //-----------------------------------------------------------------------
            if (serviceResponse instanceof UserPlansResponse) {
                List<CategoryUserPlans> categoryUserPlans = ((UserPlansResponse) serviceResponse).getPlans();
                if (categoryUserPlans.size() > 0) {
                    pagerAdapter = new PlanPagerAdapter(getSupportFragmentManager(), categoryUserPlans);
                    // More than three categories gives scrollable tabs, so 4 scroll and 3 are
                    // fixed.
                    if (categoryUserPlans.size() > 3)
                        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    else
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    viewPager.setAdapter(pagerAdapter);
                    // Keeps up to ten pages on each side alive, so their fragments stay in the
                    // adapter map and receive plan updates.
                    viewPager.setOffscreenPageLimit(10);
                    tabLayout.setupWithViewPager(viewPager);
                    setupTabListeners();

                    // Notificar a los fragmentos el plan del usuario
                    selectPlanById(categoryUserPlans, memberPlan);

                    // Seleccionar la página inicial
                    selectInitialCategory();
                } else {
                    Toast.makeText(PlanCategorySelectionActivity.this,
                            ResourceUtils.getString(R.string.TR_MEMBRESIAS_NO_DISPONIBLES),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } else {
            //-----------------------------------------------------------------------
            // Resultado incorrecto
            //-----------------------------------------------------------------------
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

    /**
     * Only an AdPay with status "ok" changes anything. It schedules a user refresh in 3 minutes
     * (180000 ms), marks the user as recently renewed, sets their member plan to the paid id,
     * drops the expired-plan dialog, and pushes the picked plan to every live fragment. Any other
     * successful outcome leaves everything as it was.
     */
    private void handleUserPayResult(ServiceResponse serviceResponse) {
        //---------------------------------------------------------------------------
        // Se ha ejecutado el pago del plan gratuito
        //---------------------------------------------------------------------------
        dismissProgressDialog();
        if (serviceResponse.isSuccess()) {
            //-----------------------------------------------------------------------
            // Resultado correcto
            //-----------------------------------------------------------------------
            if (serviceResponse instanceof AdPayResponse) {
                AdPay adPay = ((AdPayResponse) serviceResponse).getAdPay();
                if (adPay != null && adPay.getStatus().equals("ok")) {

                    // Programar un trabajo para que actualice el usuario en 3 minutos
                    UpdateUserJob.scheduleJob(this, TimeUnit.MINUTES.toMillis(3L));
                    AppPreferences.getInstance().markRecentlyRenewed(LoginUtils.getInstance().getCurrentUser().getId());
                    // Actualizar el plan en el usuario
                    LoginUtils.getInstance().getCurrentUser().setMemberPlan(this.payItem.getId());
                    // Si hay algún diálogo de caducidad del plan del usuario lo eliminamos
                    LoginUtils.getInstance().getCurrentUser().getDialogs().remove("user.plan.expired");

                    Toast.makeText(this, ResourceUtils.getString(R.string.TR_PLAN_GRATIS_CAMBIADO), Toast.LENGTH_LONG).show();

                    // Actualizar el fragmento para que se vea el cambio
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        // Pages that are not alive return null and are skipped.
                        PlanSelectionFragment fragment = pagerAdapter.getFragmentAt(i);
                        if (fragment != null)
                            fragment.setCurrentPlan(selectedPlan);
                    }
                }
            }
        } else {
            //-----------------------------------------------------------------------
            // Resultado incorrecto
            //-----------------------------------------------------------------------
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

    /**
     * Flattens every category's plans and sends the first plan whose id equals planId to the
     * fragments. For example, with A:[p1,p2], B:[p3] and planId p3, p3 is the one sent. If nothing
     * matches, nothing is sent, and isEqual(null) matches plans whose id is null.
     */
    private void selectPlanById(List<CategoryUserPlans> categoryUserPlans, final String planId) {
        StreamSupport.stream(categoryUserPlans)
                .map(CategoryUserPlans::getCategoryPlans) // listas de planes de cada categoría
                .flatMap(StreamSupport::stream) // todos los planes en un único stream
                .filter(planMatchesId(Predicate.isEqual(planId))) // filtra por id de plan
                .findFirst()
                .ifPresent(this::propagatePlanToFragments); // Informar a todos los fragmentos
    }

    /**
     * Walks every adapter position, but only fragments currently alive in the map receive the
     * plan.
     */
    private void propagatePlanToFragments(UserPlan plan) {
        // Recorrer todas las posiciones del adaptador
        IntStream.range(0, pagerAdapter.getCount())
                .boxed()
                .map(pagerAdapter::getFragmentAt)
                .filter(fragment -> fragment != null)
                .forEach(fragment -> setFragmentPlan(plan, fragment));
    }

    private static void setFragmentPlan(UserPlan plan, PlanSelectionFragment fragment) {
        fragment.setCurrentPlan(plan);
    }

    private Predicate<UserPlan> planMatchesId(Predicate<String> predicate) {
        return plan -> testPlanId(predicate, plan);
    }

    /**
     * Tests the plan's id, as returned by getPlan, against the equality predicate.
     */
    private static boolean testPlanId(Predicate predicate, UserPlan plan) {
        return predicate.test(plan.getPlan());
    }

    @Override
    public void onError(ServiceError serviceError) {
        runOnUiThread(() -> handleServiceError(serviceError));
    }

    private void handleServiceError(ServiceError serviceError) {
        dismissProgressDialog();
        // Shows the server's message when it is present, and the generic error text otherwise.
        if (serviceError != null && !StringUtils.isEmpty(serviceError.getMessage())) {
            DialogUtils.showErrorDialogWithActivityToFinish(PlanCategorySelectionActivity.this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    serviceError.getMessage());
        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(PlanCategorySelectionActivity.this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

    @Override
    public void selectPlanWithButton(UserPlan selectedPlan, AppCompatRadioButton buyButton) {
        if (selectedPlan != this.selectedPlan) {
            this.selectedPlan = selectedPlan;
            if (checkedRadio != null)
                checkedRadio.setChecked(false);
            this.buyButton.setText(currentUserPlan == selectedPlan ? ResourceUtils.getString(R.string.TR_EXTENDER_MEMBRESIA) : ResourceUtils.getString(R.string.TR_MODIFICAR_MEMBRESIA));
        }
        this.checkedRadio = buyButton;
    }

    @Override
    public UserPlan getCurrentPlan() {
        // Returns the plan picked on screen, not the plan reported through selectPlan.
        return selectedPlan;
    }

    @Override
    public void onPlanExpired() {
        // The label stays until a later pick of a different plan relabels the button.
        buyButton.setText(ResourceUtils.getString(R.string.TR_RENOVAR_MEMBRESIA));
    }

    @Override
    public void selectPlan(UserPlan plan) {
        // Only records the plan. The button label is decided on the next selectPlanWithButton.
        this.currentUserPlan = plan;
    }

    @Override
    public void saveCategorySlug(String categorySlug) {
        // Changes the tab chosen by a later selectInitialCategory run.
        this.categorySlug = categorySlug;
    }

    /**
     * One page per category entry, in list order. A position-keyed map holds the fragments
     * currently alive, so the activity can reach them.
     */
    private class PlanPagerAdapter extends FragmentPagerAdapter {

        private final SparseArray<PlanSelectionFragment> fragmentsByPosition = new SparseArray<>();
        private final List<CategoryUserPlans> categoryPlans;

        @Override
        public Fragment getItem(int position) {
            return newFragment(position);
        }

        PlanPagerAdapter(FragmentManager fragmentManager, List<CategoryUserPlans> categoryPlans) {
            super(fragmentManager);
            this.categoryPlans = categoryPlans;
        }

        List<CategoryUserPlans> getCategoryPlans() {
            return categoryPlans;
        }

        public PlanSelectionFragment newFragment(int position) {
            //---------------------------------------------------------------------------
            // Crear un nuevo fragmento para la posición solicitada
            //---------------------------------------------------------------------------

            return PlanSelectionFragment.newInstance(memberPlan, categoryPlans.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either the existing fragment or a new one from getItem.
            // Recording it here lets getFragmentAt find it, and the cast expects every page to be
            // a PlanSelectionFragment.
            PlanSelectionFragment selectionFragment = (PlanSelectionFragment) super.instantiateItem(container, position);
            fragmentsByPosition.put(position, selectionFragment);
            return selectionFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removes the entry so the activity does not push plans to a fragment that has been
            // torn down.
            fragmentsByPosition.remove(position);
        }

        PlanSelectionFragment getFragmentAt(int position) {
            return fragmentsByPosition.get(position);
        }

        @Override
        public int getCount() {
            return categoryPlans.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CategoryUserPlans categoryUserPlans = categoryPlans.get(position);
            // A slug with no known category gives an empty title.
            Category category = Encuentra24Application.getInstance().getCategory(categoryUserPlans.getCategorySlug());
            return category != null ? category.getName() : "";
        }

        int getCategoryColor(int position) {
            CategoryUserPlans categoryUserPlans = categoryPlans.get(position);
            // An unknown category gives 0, which as an ARGB colour is fully transparent.
            Category category = Encuentra24Application.getInstance().getCategory(categoryUserPlans.getCategorySlug());
            return category != null ? category.getColor(PlanCategorySelectionActivity.this) : 0;
        }
    }

}
