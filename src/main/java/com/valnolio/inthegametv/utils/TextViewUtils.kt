package com.valnolio.inthegametv.utils

import android.graphics.Color
import android.widget.TextView

object TextViewUtils {

    // Callers also write TextViewUtils.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
    @JvmName("setTextHexColorOf") fun setTextHexColor(view: TextView?, color: String?) = view.setTextHexColor(color)
    /**
     * Does nothing for a null view or null colour. An unparseable colour is logged and the colour
     * is left unchanged.
     */
    fun TextView?.setTextHexColor(color: String?) {
        try {
            if (color != null)
                this?.setTextColor(Color.parseColor(color))
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }
}
