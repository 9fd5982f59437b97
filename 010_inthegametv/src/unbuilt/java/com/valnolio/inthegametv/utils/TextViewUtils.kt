package com.valnolio.inthegametv.utils

import android.graphics.Color
import android.widget.TextView

object TextViewUtils {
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
