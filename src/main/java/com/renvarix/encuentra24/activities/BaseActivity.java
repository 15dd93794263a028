package com.renvarix.encuentra24.activities;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ResponseParser;

/**
 * App base for the plain screens that are not deep-link entry points (report, web content, saved
 * searches). Adds the app's progress dialog and the service launcher to the commons base.
 */
public abstract class BaseActivity extends com.zenmeren.commons.BaseActivity {

    /**
     * Shows the "loading" progress dialog; cancelable decides whether Back closes it.
     */
    public void showProgressDialog(boolean cancelable) {
        showProgressDialog(ResourceUtils.getString(R.string.TR_CARGANDO), cancelable);
    }

    public void dismissProgressDialog() {
        hideProgressDialog();
    }

    /**
     * Runs the request in the background; the listener gets the parsed response or the error.
     */
    protected <E> void launchService(ApiRequest request, ResponseParser<E> parser, CallListener listener) {
        new CachedCallService<>(parser).executeAsync(request, listener);
    }
}
