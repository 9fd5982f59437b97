/*
 * Stores one shared language code and turns a Context into one whose locale and layout direction
 * follow that code; getContext only changes anything after configure has set a non-null code.
 */
package com.valnolio.inthegametv.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

class LanguageUtils {
    companion object {
        private var language: String? = null

        fun configure(language: String?) {
            this.language = language
            // Android identifies Hebrew by the legacy code "iw"
            if (this.language == "heb")
                this.language = "iw"
        }

        fun getContext(context: Context): Context {
            // A null code, including one passed as configure(null), returns the caller's context
            // unchanged, so the device locale stays in effect.
            if (language == null)
                return context

            val loc = Locale(language)
            val config = Configuration()
            config.setLocale(loc)
            config.setLayoutDirection(loc)
            val configuredContext = context.createConfigurationContext(config)
            return configuredContext
        }
    }
}
