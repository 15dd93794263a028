package tv.melsadex.sdk.android.engine.ui.view.viewUtils

import android.content.Context
import android.webkit.WebView

/**
 * Base WebView of the in-feed ad views.
 */
open class CleanWebview(context: Context?) : WebView(context!!)
