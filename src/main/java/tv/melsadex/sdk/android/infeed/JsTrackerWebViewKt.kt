/*
 * Strips every "<...>" span, e.g. "<b>x</b>" becomes "x".
 */
@file:JvmName("JsTrackerWebViewKt")

package tv.melsadex.sdk.android.infeed

internal fun String.sanitizeHtml(): String = this.stripHtmlTags()

private fun String.stripHtmlTags(): String = Regex("<[^>]*>").replace(this, "")
