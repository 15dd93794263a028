/*
 * Enables JavaScript on this WebView, then evaluates the given script with HTML-like tags
 * stripped, passing the result string to the caller's callback.
 */
package tv.melsadex.sdk.android.infeed

import android.webkit.ValueCallback
import tv.melsadex.sdk.android.engine.ui.view.viewUtils.CleanWebview

/**
 * WebView that evaluates tracking JavaScript.
 */
class JsTrackerWebView protected constructor(): CleanWebview(context = null) {
    internal fun evaluateTrackingJs(js: String, resultCallback: ValueCallback<String>) {
        settings.javaScriptEnabled = true
        this.evaluateJavascript(js.sanitizeHtml(), resultCallback)
    }
}
