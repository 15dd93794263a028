/*
 * Shows one of three HTML content boxes (legal terms, about, help), chosen by the integer extra
 * CONTENT_BOX_MODE. onCreate prepares a hidden, transparent WebView and starts an asynchronous
 * cached request. The result arrives through onCallObtained or onError. Both hop to the UI thread,
 * dismiss the progress dialog, and then either reveal the WebView with the returned HTML or show
 * an error dialog that finishes the activity. The mode field set in onCreate also picks the
 * analytics screen name in onResume and decides whether the parent menu is built.
 */
package com.renvarix.encuentra24.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.network.content.box.ContentBoxParser;
import com.renvarix.encuentra24.network.content.box.ContentBoxRequest;
import com.renvarix.encuentra24.network.content.box.ContentBoxResponse;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.StaticResources;

public class ContentBoxViewerActivity extends DeepLinkActivity implements CallListener {

    /**
     * Values of the CONTENT_BOX_MODE extra. Any other value, including the -1 default when the
     * extra is missing, falls into the error branches below.
     */
    private static final int MODE_TERMS = 0;
    private static final int MODE_ABOUT = 1;
    private static final int MODE_HELP = 2;

    private WebView webView;
    private int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_box);

        // Read before loadContentBox and onResume run, since both switch on it.
        mode = getIntent().getIntExtra("CONTENT_BOX_MODE", -1);

        webView = findViewById(R.id.contet_box_webview);
        // Stays hidden until content arrives, so an empty page is not shown while loading.
        webView.setVisibility(View.GONE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");

        loadContentBox();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In about mode the parent's menu is skipped. Returning true still lets the resulting
        // empty menu be displayed.
        if (mode != MODE_ABOUT) {
            super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's home action just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records one analytics screen per resume. An unknown mode instead shows the generic error
        // dialog that finishes the activity.
        switch (mode){
            case MODE_TERMS:
                AnalyticsTracker.getInstance().trackScreen("LEGAL_INFO");
                break;
            case MODE_ABOUT:
                AnalyticsTracker.getInstance().trackScreen("ABOUT");
                break;
            case MODE_HELP:
                AnalyticsTracker.getInstance().trackScreen("HELP");
                break;
            default:
                DialogUtils.showErrorDialogWithActivityToFinish(this, null,
                        ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
        }
    }

    private void loadContentBox(){

        String contentBoxType;
        // Maps the mode to the content box identifier sent to the server. For example, MODE_HELP
        // (2) gives "content_ayuda_app".
        switch (mode){
            case MODE_TERMS:
                contentBoxType = "content_legal_app";
                break;
            case MODE_ABOUT:
                contentBoxType = "content_acerca_app";
                break;
            case MODE_HELP:
                contentBoxType = "content_ayuda_app";
                break;
            default:
                DialogUtils.showErrorDialogWithActivityToFinish(this, null,
                        ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
                // Returns before the progress dialog is shown or any request starts, so no
                // callback will follow.
                return;
        }

        // Dismissed either in showContentBox or in onError.
        showProgressDialog(false);
        CachedCallService service = new CachedCallService<>(new ContentBoxParser());
        // A cached response up to the 24 hour TTL can be used instead of a new network call.
        service.setCacheMaxAge(StaticResources.SERVICE_TTL_24H);
        // The outcome comes back through this activity's CallListener methods.
        service.executeAsync(new ContentBoxRequest(contentBoxType), this);
    }

    @Override
    public void onCallObtained(String serviceCode, ServiceResponse serviceResponse) {
        // The callback may arrive off the main thread, while the WebView and dialogs must be
        // touched on the UI thread.
        runOnUiThread(() -> ContentBoxViewerActivity.this.showContentBox(serviceCode, serviceResponse));
    }

    private void showContentBox(String serviceCode, ServiceResponse serviceResponse) {
        // Only a successful ContentBoxResponse under "CONTENT_BOX" is rendered. Anything else
        // leaves the WebView hidden and shows an error that finishes the activity.
        final boolean isContentBox = "CONTENT_BOX".equals(serviceCode);
        if(isContentBox && serviceResponse.isSuccess() &&
                serviceResponse instanceof ContentBoxResponse){
            dismissProgressDialog();
            webView.setVisibility(View.VISIBLE);
            String body = ((ContentBoxResponse) serviceResponse).getContent();
            // The HTML is loaded with an empty base URL and an explicit UTF-8 charset, matching
            // the default encoding set in onCreate.
            webView.loadDataWithBaseURL("", body, "text/html; charset=utf-8", null, null);
        } else {
            dismissProgressDialog();
            DialogUtils.showErrorDialogWithActivityToFinish(this, null,
                    ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
        }
    }

    @Override
    public void onError(ServiceError error) {
        // Every service failure ends the screen with the same generic message; the error's own
        // text is not shown.
        runOnUiThread(() -> {
            dismissProgressDialog();
            DialogUtils.showErrorDialogWithActivityToFinish(this, null,
                    ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
        });
    }
}
