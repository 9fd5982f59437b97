package com.valnolio.inthegametv.utils

import android.os.Build
import android.text.Html

object HtmlUtils {

    // Callers also write HtmlUtils.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
    @JvmName("stripHtmlOf") fun stripHtml(html: String?) = html.stripHtml()

    fun String?.stripHtml(): String {
        val html = this ?: return ""
        // Legacy mode keeps the older overload's block handling on N and later.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(html).toString()
        }
    }
}
