package com.valnolio.inthegametv.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Utility class responsible for handling language changes.
 */
class LanguageUtils {
    companion object {
        private var language: String? = null

        /**
         * Only contexts obtained after this call see the change.
         */
        fun configure(language: String?) {
            this.language = language
            // Hebrew is given as "heb" but the locale expects the legacy code "iw"
            if (this.language == "heb")
                this.language = "iw"
        }

        /**
         * Retrieves the context to be used for UI that should have language preferences applied.
         * @param context base context to be used, without language preferences.
         * @return new context with language configuration if needed, return the original context otherwise.
         */
        fun getContext(context: Context): Context {
            // Without a configured language, no override applies.
            val language = this.language ?: return context
            val locale = Locale(language)
            val config = Configuration()
            config.setLocale(locale)
            // Derive layout direction from the locale so right-to-left languages like Hebrew
            // mirror the layout.
            config.setLayoutDirection(locale)
            return context.createConfigurationContext(config)
        }
    }
}
