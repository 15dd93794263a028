/*
 * Shows one HTML content box chosen by the CONTENT_BOX_MODE intent extra: 0 is legal information,
 * 1 is about and 2 is help. onCreate reads the mode and calls loadContent. loadContent picks the
 * box key and title, shows a progress dialog and requests the box from a cached service, with this
 * activity as listener. Both callbacks move onto the UI thread before touching views. A failed
 * call, a failed response or an unknown mode ends in an error dialog that finishes the activity.
 */
package com.renvarix.encuentra24.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.errors.ServiceError;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.network.content.box.ContentBoxParser;
import com.renvarix.encuentra24.network.content.box.ContentBoxRequest;
import com.renvarix.encuentra24.network.content.box.ContentBoxResponse;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.StaticResources;

public class AcercaActivity extends DeepLinkActivity implements CallListener {

    /**
     * Holds -1 when the extra is missing; both loadContent and onResume treat that as an unknown
     * mode and show the finishing error dialog.
     */
    private int contentBoxMode;
    private TextView contentBoxView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acerca);
        setupToolbar();

        // Get Intent
        contentBoxMode = getIntent().getIntExtra("CONTENT_BOX_MODE", -1);

        // Get resources
        contentBoxView = (TextView) findViewById(R.id.contet_box_webview);

        // Load content
        loadContent();
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_light);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar holds only the up button, which
        // onOptionsItemSelected turns into finish().
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen logs it again; the mode numbers here
        // must match the ones in loadContent.
        switch (contentBoxMode){
            case 1: // About
                AnalyticsTracker.getInstance().trackScreen("ABOUT");
                break;
            case 0: // Legal info
                AnalyticsTracker.getInstance().trackScreen("LEGAL_INFO");
                break;
            case 2: // Help
                AnalyticsTracker.getInstance().trackScreen("HELP");
                break;
            default:
                DialogUtils.showErrorDialogWithActivityToFinish(this, null, ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
                break;
        }
    }

    private void loadContent() {
        // The empty key is never sent, because the default branch returns before the request is
        // built.
        String boxKey = "";

        // Get collapsing toolbar
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        // Get resources
        switch (contentBoxMode){
            case 1: // About
                collapsingToolbarLayout.setTitle(ResourceUtils.getString(R.string.TR_NUESTRA_HISTORIA));
                boxKey = "content_acerca_app";
                break;
            case 0: // Legal info
                collapsingToolbarLayout.setTitle(ResourceUtils.getString(R.string.TR_INFORMACION_LEGAL));
                boxKey = "content_legal_app";
                break;
            // Help sets no collapsing toolbar title here, unlike the other two modes.
            case 2: // Help
                boxKey = "content_ayuda_app";
                break;
            default:
                DialogUtils.showErrorDialogWithActivityToFinish(this, null, ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
                return;
        }

        // Shown before the request starts; showContent and onError dismiss it on every outcome.
        showProgressDialog(false);

        // Load content box, cached for one day
        CachedCallService cachedService = new CachedCallService<>(new ContentBoxParser());
        // With this max age, repeat opens within 24 hours can be served from the cache instead of
        // the network.
        cachedService.setCacheMaxAge(StaticResources.SERVICE_TTL_24H);
        cachedService.executeAsync(new ContentBoxRequest(boxKey), this);
    }

    @Override
    public void onCallObtained(final String type, final ServiceResponse entity) {
        // type names the service that answered; showContent acts only on CONTENT_BOX and ignores
        // any other type.
        runOnUiThread(()-> showContent(type, entity));
    }

    private void showContent(String type, ServiceResponse entity) {
        if ("CONTENT_BOX".equals(type)) {
            // Only a successful ContentBoxResponse replaces the text; anything else shows an error
            // that finishes the activity.
            if (entity.isSuccess() && entity instanceof ContentBoxResponse) {
                // Dismiss progress dialog
                dismissProgressDialog();
                contentBoxView.setVisibility(View.VISIBLE);
                // The box content is HTML, turned into styled text by Html.fromHtml for the
                // TextView, which becomes visible only at this point.
                contentBoxView.setText(Html.fromHtml(((ContentBoxResponse) entity).getContent()));
            } else {
                dismissProgressDialog();
                DialogUtils.showErrorDialogWithActivityToFinish(this, null, ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
            }
        }
    }

    @Override
    public void onError(final ServiceError error) {
        // Any service error gives the same generic message, and the dialog finishes the activity.
        runOnUiThread(()-> {
            dismissProgressDialog();
            DialogUtils.showErrorDialogWithActivityToFinish(this, null, ResourceUtils.getString(R.string.TR_ERROR_INESPERADO));
        });
    }



}
