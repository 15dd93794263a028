/*
 * Shows a page in a WebView, either by loading the target URL from the launching intent or by
 * fetching HTML for that target through a cached content-box request. Once the first navigation
 * has passed, links tapped inside the WebView are not followed there but sent through a deep-link
 * request, whose answer opens an in-app screen, country selection or `LaunchUtils.launchURL`. Both
 * requests report back to this activity through `onCallObtained` or `onError`, which tell them
 * apart by the type string and by whether `pendingUrl` is set. The `isContentBox` flag is shared
 * between the initial load choice and the link interception.
 */
package com.renvarix.encuentra24.links;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.BaseActivity;
import com.renvarix.encuentra24.network.content.box.ContentBoxParser;
import com.renvarix.encuentra24.network.content.box.ContentBoxRequest;
import com.renvarix.encuentra24.network.content.box.ContentBoxResponse;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkParser;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkRequest;
import com.renvarix.encuentra24.network.services.deeplink.DeepLinkResponse;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.DeepLink;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;
import com.renvarix.encuentra24.utils.StaticResources;

public class WebActivity extends BaseActivity implements CallListener,
        DeepLink.DeepLinkCallbacks {

    private WebView webView;
    private String targetUrl;
    /**
     * Read from the intent, but also switched to true by `shouldOverrideUrlLoading` after the
     * first navigation, so later it means "intercept links" rather than only "content-box mode".
     */
    private boolean isContentBox = false;
    /**
     * Null until `openUrl` runs; `handleUrlInfo` passes it on to the deep link, and `onError` uses
     * null to know that the failure came from the content-box request.
     */
    private String pendingUrl;
    /**
     * Only `loadWebPage` assigns it, so in content-box mode `hideProgressDialog2` finds null and
     * does nothing.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the Target URL.
        setContentView(R.layout.activity_web);
        Intent intent = getIntent();
        // Both extras are optional: without them `targetUrl` stays null and `isContentBox` keeps
        // its false default.
        if (intent != null) {
            if (intent.hasExtra("TARGET_URL")) {
                targetUrl = intent.getStringExtra("TARGET_URL");
            }

            if(intent.hasExtra("isContentBox")) {
                isContentBox = intent.getBooleanExtra("isContentBox", false);
            }
        }
        // Runs after the extras are read because the toolbar title depends on `targetUrl`.
        setupToolbar();
        // Create the Browser.
        webView = (WebView) findViewById(R.id.web_activity_browser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setInitialScale(50);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setUseWideViewPort(true);
        webView
                .getSettings()
                .setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The first load stays in the WebView; later navigations are resolved as links.
                if(WebActivity.this.isContentBox) {
                    openUrl(url);
                } else {
                    WebActivity.this.isContentBox = true;
                    return false;
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The finished page ends the loading dialog opened by `loadWebPage`.
                hideProgressDialog2();
                webView.setBackgroundColor(ContextCompat.getColor(WebActivity.this, R.color.background_grey));
                // Runs a script on the loaded page that sets a 5% body margin; the trailing `void
                // 0` makes the expression yield undefined, so the WebView keeps the page instead
                // of replacing it with the result.
                webView.loadUrl("javascript:document.body.style.margin=\"5%\"; void 0");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Any load error, including one for a sub-resource reported here, raises the error
                // dialog from `DialogUtils`.
                DialogUtils.showErrorDialogWithActivityToFinish(
                        WebActivity.this,
                        ResourceUtils.getString(com.renvarix.encuentra24.R.string.TR_TITULO_ALERTA_ERROR),
                        ResourceUtils.getString(com.renvarix.encuentra24.R.string.TR_ERROR_CARGANDO_RECURSO));
            }
        });

        // Content-box mode fetches HTML and shows no loading dialog; otherwise the WebView loads
        // the URL itself.
        if(isContentBox) {
            fetchContentBox();
        } else {
            loadWebPage();
        }
    }

    /**
     * Configuración del Toolbar.
     */
    private void setupToolbar() {
        Toolbar appToolbar = (Toolbar) this.findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(appToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_light);

        // Plan Details custom Title.
        if("content_plans_features_app".equals(targetUrl)) {
            getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_COMO_VENDER_MAS_RAPIDO));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up arrow, shown as a close icon, acts exactly like Back.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openUrl(String targetUrl) {
        // Stored before the network check so that the later callback and `onError` can see which
        // link is being resolved.
        this.pendingUrl = targetUrl;

        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgressDialog(false);
            CachedCallService service = new CachedCallService<>(new DeepLinkParser());
            // The answer arrives in `onCallObtained` under the `URL_INFO` branch.
            service.executeAsync(new DeepLinkRequest(targetUrl), this);
        } else {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(
                    ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(com.renvarix.encuentra24.R.string.TR_INTENTAR_DE_NUEVO)
            );
            // Retrying just calls `openUrl` again, so if the device is still offline a new dialog
            // is shown.
            dialog.setOnClickListener(v -> retryOpenUrl(dialog, targetUrl, v));
            dialog.show(this.getSupportFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    private void retryOpenUrl(NetworkConnectionDialog dialog, String targetUrl, View v) {
        dialog.dismiss();
        openUrl(targetUrl);
    }

    private void loadWebPage() {
        progressDialog = ProgressDialog.show(WebActivity.this, "",
                ResourceUtils.getString(R.string.TR_CARGANDO), true, true);

        if (targetUrl.endsWith(".pdf")) {
            webView.loadUrl("http://docs.google.com/gview?embedded=true&url=" + targetUrl);
        } else {
            webView.loadUrl(targetUrl);
        }
    }

    private void fetchContentBox() {
        CachedCallService service = new CachedCallService<>(new ContentBoxParser());
        // Responses may be served from cache for up to `StaticResources.SERVICE_TTL_24H`.
        service.setCacheMaxAge(StaticResources.SERVICE_TTL_24H);
        service.executeAsync(new ContentBoxRequest(targetUrl), this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on pause so the loading dialog does not stay open when the page is not
        // visible.
        hideProgressDialog2();
    }

    private void hideProgressDialog2() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onCallObtained(String type, ServiceResponse response) {
        if ("CONTENT_BOX".equals(type)) {
            if (response.isSuccess()) {
                if (response instanceof ContentBoxResponse) {
                    runOnUiThread(() -> showContentBox(response));
                }
            } else {
                showContentBoxError();
            }
        } else if ("URL_INFO".equals(type)) {
            runOnUiThread(() -> handleUrlInfo(response));
        }
    }

    private void showContentBoxError() {
        runOnUiThread(() -> DialogUtils.showErrorDialogWithActivityToFinish(
                WebActivity.this,
                ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                ResourceUtils.getString(R.string.TR_ERROR_CARGANDO_RECURSO)));
    }

    private void showContentBox(ServiceResponse response) {
        ContentBoxResponse content = (ContentBoxResponse) response;
        WebActivity.this.webView.setVisibility(View.VISIBLE);
        // The HTML is given to the WebView as a string with an empty base URL, rather than fetched
        // by the WebView.
        WebActivity.this.webView.loadDataWithBaseURL("", content.getContent(), "text/html; charset=utf-8", null, null);
    }

    private void handleUrlInfo(ServiceResponse response) {
        // If the response succeeded, a set country launches the deep link directly. Without a
        // country, a country id of 0 stores the URL as pending and opens country selection, and
        // any other id fetches that country first. A null deep link does nothing, and a failed
        // response hands `pendingUrl` to `LaunchUtils.launchURL`.
        dismissProgressDialog();
        if (response.isSuccess()) {
            DeepLink deepLinkResponse = ((DeepLinkResponse) response).getDeepLink();
            if (deepLinkResponse != null) {
                // The deep link gets this activity as context and the tapped URL before any launch
                // method is called on it.
                deepLinkResponse.setContext(this);
                deepLinkResponse.setDeepLink(pendingUrl);
                if (AppPreferences.getInstance().getCountry() != null) {
                    deepLinkResponse.launchActivity();
                } else {
                    if (deepLinkResponse.getCountryId() == 0) {
                        // Save the target URL as a Pending URL
                        AppPreferences.getInstance().setPendingDeepLink(pendingUrl);
                        LaunchUtils.launchSelectCountryActivity(this);
                    } else {
                        // Load Region information.
                        deepLinkResponse.launchGetCountryService();
                    }
                }
            }
        } else {
            LaunchUtils.launchURL(this, pendingUrl);
        }
    }

    @Override
    public void onError(ServiceError call) {
        // Once a link has been tried, `pendingUrl` stays set, so every later error only dismisses
        // the progress dialog and shows no message.
        dismissProgressDialog();
        // No link has been opened yet, so the failed call is the content box request.
        if (pendingUrl == null) {
            showContentBoxError();
        }
    }
}
