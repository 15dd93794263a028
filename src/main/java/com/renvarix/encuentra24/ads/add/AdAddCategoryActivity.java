/*
 * Shows the category tree a user picks from while publishing an ad. On start it takes a
 * preselected slug from the intent, fetches the tree through a cached service call, then fills the
 * list with the root's children, expanding and scrolling to the preselected node. Picking a
 * category, whether from the list or from the suggestions screen, stores it in AppPreferences,
 * opens the next publishing step and finishes. Service replies arrive through the CallListener
 * callbacks and are moved to the UI thread before handling. Leaving is guarded by a confirmation
 * dialog unless the screen was opened from the main ad screen.
 */
package com.renvarix.encuentra24.ads.add;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.add.adapters.CategoryAdapter2;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Ad;
import com.renvarix.encuentra24.model.Category;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.network.ad.AdResult;
import com.renvarix.encuentra24.network.ad.TreeDropDownParser;
import com.renvarix.encuentra24.network.ad.TreeDropDownResult;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.search.SearchFieldsRequest;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.StaticResources;
import com.renvarix.encuentra24.views.SnappingLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose a category when adding an Ad
 */
public class AdAddCategoryActivity extends DeepLinkActivity implements CategoryAdapter2.CategoryListener,
        CallListener {

    private RecyclerView recyclerView;
    /**
     * Top-level nodes handed to the adapter; filled from the root's children once the tree
     * arrives.
     */
    private final List<Node<Category>> categoryNodes = new ArrayList<>();
    /**
     * Stays null until the category tree has been parsed; onActivityResult checks it before
     * searching the tree.
     */
    private Node<Category> rootNode;
    /**
     * The node matching regionSlug, used only to expand and scroll to it on first display.
     */
    private Node<Category> selectedNode;
    private String regionSlug;
    /**
     * When true, back leaves straight away without the exit warning.
     */
    private boolean fromAdMain;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_add_category);

        // The AD extra is read first and the category extra second, so when both are present the
        // category's slug wins.
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            if (arguments.containsKey("AD")) {
                Ad ad = getIntent().getParcelableExtra("AD");
                if (ad != null) {
                    regionSlug = ad.getRegionSlug();
                }
            }
        }

        if (arguments != null) {
            if (arguments.containsKey("EXTRA_KEY_INTENT_CATEGORY")) {
                Category category = arguments.getParcelable("EXTRA_KEY_INTENT_CATEGORY");
                if (category != null) {
                    regionSlug = category.getSlug();
                }
            }
        }

        // Defaults to false when the extra is absent, which keeps the exit warning active.
        if (getIntent().hasExtra("EXTRA_KEY_INTENT_FROM_AD_MAIN")) {
            fromAdMain = getIntent().getBooleanExtra("EXTRA_KEY_INTENT_FROM_AD_MAIN",
                    false);
        }

        // The recycler must be set up before loadCategories, because the reply fills its adapter.
        setupToolbar();
        setupRecycler();
        setupBackButton();

        AnalyticsTracker.getInstance().trackEvent("AD_PUBLISH_CATEGORY");

        loadCategories();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_light);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(ResourceUtils.getString(R.string.TR_QUE_QUIERE_PUBLICAR));

        // Tapping the field opens the suggestions screen; replies with REQUEST_SEARCH_SUGGESTIONS
        // are handled in onActivityResult.
        EditText editText = findViewById(R.id.et_search_toolbar);
        editText.setHint(ResourceUtils.getString(R.string.TR_ENCONTRAR_CATEGORIA));
        editText.getBackground().setColorFilter(ContextCompat.getColor(this,
                R.color.white_trans_54), PorterDuff.Mode.SRC_IN);
        editText.setOnClickListener(this::onSearchClick);
    }

    private void onSearchClick(
            @SuppressWarnings("UnusedParameters")
            View v) {
        LaunchUtils.launchCategorySuggestionsActivity(this);
    }

    private void setupRecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_add_category);

        SnappingLinearLayoutManager linearLayoutManager = new SnappingLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void setupBackButton() {
        Button backButton = (Button) findViewById(R.id.ad_add_category_back_btn);
        backButton.setText(ResourceUtils.getString(R.string.TR_ANTERIOR));
        backButton.setOnClickListener(this::onBackButtonClick);
    }

    /**
     * Unlike the system back key, this button shows no warning: it opens the photos step, closes
     * this screen and plays the slide-back animation.
     */
    private void onBackButtonClick(
            @SuppressWarnings("UnusedParameters")
            View v) {
        // Go back to the photos step
        LaunchUtils.launchAddAdPhotos(this, null);
        finish();
        overridePendingTransition(R.anim.activity_slide_back_in, R.anim.activity_slide_back_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar close arrow goes through onBackPressed so it shows the same exit warning.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Unless opened from the main ad screen, the user must confirm leaving; the dialog's exit
        // action calls onExitConfirmed.
        if (!fromAdMain) {
            // Show warning
            DialogUtils.showCustomDialog(this, ResourceUtils.getString(R.string.TR_SALIR_SIN_PUBLICAR),
                    ResourceUtils.getString(R.string.TR_SALIR_SIN_PUBLICAR_CONTENT),
                    0, true, ResourceUtils.getString(R.string.TR_SEGUIR_PUBLICANDO),
                    null, ResourceUtils.getString(R.string.TR_SALIR),
                    this::onExitConfirmed);
        } else {
            super.onBackPressed();
        }
    }

    private void onExitConfirmed(
            @SuppressWarnings("UnusedParameters")
            MaterialDialog dialog,
            @SuppressWarnings("UnusedParameters")
            DialogAction which) {
        // Calls the superclass directly so the overridden onBackPressed, and its dialog, is not
        // run again.
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide keyboard if it was open
        View view = this.getCurrentFocus();

        // Focus is cleared first and then the keyboard is hidden using that view's window token;
        // with no focused view nothing is done.
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StaticResources.REQUEST_SEARCH_SUGGESTIONS) {
            // Ignored until the tree has loaded, since the returned slug is looked up under
            // rootNode.
            if (resultCode == Activity.RESULT_OK && data != null && rootNode != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String categorySlug = bundle.getString("EXTRA_KEY_INTENT_KEYWORD");
                    if (categorySlug != null) {
                        // The chosen slug is resolved to its node in the tree and handled exactly
                        // like a tap in the list.
                        onCategoryChosen(Node.findChildWithSlug(rootNode, categorySlug));
                    }
                }
            }
        }
    }

    private void loadCategories() {
        // Offline, a dialog is shown instead, and its retry button runs this method again,
        // repeating the network check.
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);
            CachedCallService<?> service = new CachedCallService<>(new TreeDropDownParser(0));
            // Cache the categories for three days
            service.setCacheMaxAge(StaticResources.SERVICE_TTL_72H);
            SearchFieldsRequest request = new SearchFieldsRequest();
            request.build();
            // The reply comes back through onCallObtained or onError with this activity as
            // listener.
            service.executeAsync(request, this);
        } else {
            NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(view -> onRetryClick(dialog, view));
            dialog.show(getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void onRetryClick(NetworkConnectionDialog dialog, View view) {
        dialog.dismiss();
        loadCategories();
    }

    /**
     * Adds the root's children to the shared list and looks up the preselected node in the
     * rootNode field, which handleResponse sets before calling this.
     */
    private void populateCategories(Node<Category> rootNode) {
        CategoryAdapter2 adapter = (CategoryAdapter2) recyclerView.getAdapter();
        this.categoryNodes.addAll(rootNode.getChildList());

        if (!StringUtils.isEmpty(regionSlug)) {
            selectedNode = Node.findChildWithSlug(this.rootNode, regionSlug);
        }

        // The adapter is only created when none is attached; on creation, if a preselected node
        // was found, its parent is expanded and the position expandNode returns becomes the scroll
        // target.
        if (adapter == null) {
            CategoryAdapter2 categoryAdapter = new CategoryAdapter2(this, this.categoryNodes, this);
            recyclerView.setAdapter(categoryAdapter);
            if (selectedNode != null) {
                categoryAdapter.expandNode(selectedNode.getParent());
                recyclerView.smoothScrollToPosition(categoryAdapter.expandNode(selectedNode.getParent()));
            }
        }
    }

    @Override
    public void onCategoryChosen(Node<Category> node) {
        // A usable choice needs both data and a parent; otherwise the screen ends with
        // RESULT_CANCELED and no next step.
        if (node.getData() != null && node.getParent() != null) {
            Intent intent = new Intent();

            if (node.getParent().getData() != null) {
                intent.putExtra("EXTRA_KEY_INTENT_ADD_DROPDOWN_PATH",
                        node.getParent().getData().getName());
            }

            Category category = node.getData();
            // The parent's fieldset, the node's path and its icon are copied onto the category so
            // later steps can read them from the stored category.
            if (node.getParent().getData() != null) {
                category.setRootFielset(node.getParent().getData().getFieldset());
            }
            category.setPath(node.getPath());
            category.setIconResource(node.getImageResource());

            // Saved description fields are wiped only when the category is new or its slug
            // differs, so choosing the same category again keeps what was entered.
            if (AppPreferences.getInstance().getAdAddCategory() == null ||
                    !category.getSlug().equals(AppPreferences.getInstance().getAdAddCategory().getSlug())) {
                AppPreferences.getInstance().setAdAddDescriptionFields((ArrayList) null);
                AppPreferences.getInstance().setAdAddCategory(category);
            }

            LaunchUtils.launchAddAdSection(this, false);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        // Runs on both branches, so this screen always closes after a choice.
        finish();
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out);
    }

    @Override
    public void onPositionRequested(int position) {
        recyclerView.smoothScrollToPosition(position);
    }


    @Override
    public void onCallObtained(String id, ServiceResponse response) {
        // Callbacks may arrive off the main thread, so each reply is moved to the UI thread; ids
        // not listed here are ignored.
        if ("SERVICE_GET_AD_REGION".equals(id) ||
                "SERVICE_GET_CATEGORIES".equals(id)) {
            runOnUiThread(() -> handleResponse(response, id));
        } else if ("SERVICE_EDIT_AD".equals(id)) {
            runOnUiThread(() -> handleEditResponse(response));
        }
    }

    private void handleResponse(ServiceResponse response, String id) {
        dismissProgressDialog();

        if (response.isSuccess()) {
            AppLogger.debug("RESPONSE: " + id);
            // Parse search fields results
            if (response instanceof TreeDropDownResult) {
                // The field is assigned before populateCategories, which searches this.rootNode
                // for the preselected slug.
                rootNode = ((TreeDropDownResult) response).getTree();
                populateCategories(rootNode);
            }
        } else {
            // On failure an error dialog is shown that finishes the activity.
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

    private void handleEditResponse(ServiceResponse response) {
        dismissProgressDialog();

        if (response.isSuccess()) {
            // On success the user confirms a message, and onUpdateConfirmed then returns the
            // edited ad.
            DialogUtils.showErrorDialogWithPositiveButton(this, null,
                    ResourceUtils.getString(R.string.TR_ANUNCIO_EDITADO_CORRECTAMENTE),
                    (dialog, which) -> onUpdateConfirmed(response, dialog, which));
        } else {
            DialogUtils.showErrorDialog(this, null,
                    response.getErrorMessageOr(ResourceUtils.getString(R.string.TR_ERROR_UPDATING_AD)));


        }
    }

    private void onUpdateConfirmed(ServiceResponse response,
                                   DialogInterface dialog,
                                   @SuppressWarnings("UnusedParameters")
                                           int which) {
        dialog.dismiss();

        Intent returnIntent = new Intent();
        // Assumes an edit reply is an AdResult; its ad is returned under the AD key with
        // RESULT_OK.
        returnIntent.putExtra("AD", ((AdResult) response).getAd());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onError(ServiceError error) {
        // Errors are also handled on the UI thread, since dialogs must be shown there.
        runOnUiThread(() -> handleError(error));
    }

    private void handleError(ServiceError error) {
        dismissProgressDialog();

        // Uses the service message when it is present and not empty, otherwise the generic text;
        // both dialogs finish the activity.
        if (error != null && !StringUtils.isEmpty(error.getMessage())) {
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    error.getMessage());
        } else {
            DialogUtils.showErrorDialogWithActivityToFinish(this,
                    ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
    }

}
