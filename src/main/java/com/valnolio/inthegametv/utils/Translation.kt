/*
 * Looks up user-facing text by key, first in a string map loaded at runtime from JSON and
 * otherwise in the app's string resources under the same name. The companion object holds the
 * state that all instances share: the language, the loaded map and an optional RTL override, set
 * through configure, addContent and setRTL. Each instance wraps its context in one whose locale
 * and layout direction follow the configured language, so configure has to run before an instance
 * is built for that locale to apply. The two-argument translate then fills placeholders in the
 * looked-up text.
 */
package com.valnolio.inthegametv.utils

import android.content.Context
import android.content.res.Configuration
import android.view.View
import com.valnolio.inthegametv.R
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class Translation(context: Context?) {

    /**
     * Replaced in init by the localized context when a language is set; if it is null, text
     * missing from the map comes back as an empty string.
     */
    var context = context

    companion object {

        /**
         * Each value is used first as a key into the loaded map and then as the name of an
         * R.string field.
         */
        val GENERAL_MENU = "generalOverlay_menu"
        val GENERAL_POINTS = "generalOverlay_point"
        val GENERAL_LEVEL = "generalOverlay_level"
        val GENERAL_SECONDS = "generalOverlay_seconds"
        val GENERAL_CLOSE = "personalArea_close_personal_area"
        val GENERAL_ACCOUNT = "personalArea_open_personal_area"

        val USER_AREA_CLEAR = "personalArea_clear"
        val USER_AREA_EXIT = "personalArea_exit"
        val USER_AREA_SEND_SMS = "personalArea_send_sms"
        val USER_AREA_NOT_RECEIVED = "personalArea_sms_not_received"
        val USER_AREA_RESEND_SMS = "personalArea_send_sms_again"
        val USER_AREA_WILL_SEND = "personalArea_will_send_sms"
        val USER_AREA_SAVE_NUMBER = "personalArea_save_number_device"
        val USER_AREA_10_DIGITS = "personalArea_type_10_digits"
        val USER_AREA_FOOTER = "personalArea_footer_note"
        val USER_AREA_DISCOUNT = "personalArea_price_discount"
        val USER_AREA_PRODUCT_BOTTOM = "personalArea_product_bottom_label"
        val USER_AREA_COUNTRY_CODE = "personalArea_country_code"
        val USER_AREA_PHONE_NUMBER = "personalArea_phone_number"
        val USER_AREA_SMS_ERROR = "personalArea_number_incorrect"

        val POLL_CLOSED = "polls_poll_closed"

        val RATING_OUT_OF = "ratings_out_of"

        val PREDICTION_LEVEL_UP = "predictions_level_up"
        val PREDICTION_CONGRATS = "predictions_congratulations"
        val PREDICTION_WRONG = "predictions_wrong_prediction"
        val PREDICTION_WRONG_DETAIL = "predictions_wrong_prediction_answer"
        val PREDICTION_WRONG_WAGER = "predictions_wrong_prediction_wager"
        val PREDICTION_POINTS_WON = "predictions_you_got_points"
        val PREDICTION_CLOSED = "predictions_prediction_closed"
        val PREDICTION_NO_POINTS = "predictions_points_not_available"
        val PREDICTION_POINTS_AVAILABLE = "predictions_x_points_available"
        val PREDICTION_WIN_DETAILS = "predictions_x_points_prediction"
        val PREDICTION_PTS = "predictions_number_pts"
        val PREDICTION_TOTAL_SCORE = "predictions_total_score"
        val PREDICTION_RESULT_TOP = "predictions_results_notification_top"
        val PREDICTION_RESULT_TO = "predictions_results_notification_center"
        val PREDICTION_RESULT_SUCCESS = "predictions_results_notification_bottom_success"
        val PREDICTION_RESULT_FAILED = "predictions_results_notification_bottom_failure"
        val PREDICTION_WAGER_SUBMITTED = "predictions_wager_submitted"

        val TRIVIA_CORRECT = "trivia_right_answer_note"
        val TRIVIA_CORRECT1 = "trivia_right_answer_note1"
        val TRIVIA_CORRECT2 = "trivia_right_answer_note2"
        val TRIVIA_CORRECT3 = "trivia_right_answer_note3"
        val TRIVIA_WRONG = "trivia_wrong_answer_note1"
        val TRIVIA_WRONG2 = "trivia_wrong_answer_note2"
        val TRIVIA_CORRECT_SIMPLE = "trivia_correct_simple"

        val CLOSE_OPTIONS_INFO = "closeForever_close_interaction"
        val CLOSE_OPTIONS_INFO2 = "closeForever_close_interaction_1"
        val CLOSE_OPTIONS_THIS_QUESTION = "closeForever_this_question"
        val CLOSE_OPTIONS_DAY = "closeForever_one_day"
        val CLOSE_OPTIONS_WEEK = "closeForever_one_week"
        val CLOSE_OPTIONS_FOREVER = "closeForever_forever"
        val CLOSE_OPTIONS_TITLE = "closeForever_title"


        val ERROR_CONTENT = "error_error_content"
        val ERROR_TIMEOUT = "error_no_ack_server_timeout"
        val ERROR_ALREADY_ANSWERED = "error_answer_submitted_by_household"
        val USER_AREA_SCAN_OR_NUMBER = "personalArea_enter_number_to_get_sms"
        val GENERAL_MINUTES_COMP = "generalOverlay_minutes_composed"
        val GENERAL_SECONDS_COMP = "generalOverlay_seconds_composed"

        val PRODUCT_DISCOUNT_OFF = "product_discount_off"
        val PRODUCT_BUY = "button_buy"
        val PRODUCT_NEXT = "button_next"
        val PRODUCT_GOT_IT = "button_got_it"
        val PRODUCT_PHONE_INVALID = "product_phone_invalid"
        val PRODUCT_CHECK_PHONE = "product_check_phone"
        val PRODUCT_PHONE_HINT = "product_phone_hint"
        val ERROR_PHONE = "error_phone"
        val ERROR_GENERIC = "error_generic"

        val PREDICTION_SUBMIT = "predictions_submit"
        val PREDICTION_BACK = "predictions_back"

        val SIDEMENU_ACCOUNT = "sideMenu_account"
        val SIDEMENU_LEADERBOARD = "sideMenu_leaderboard"
        val SIDEMENU_PREDICTIONS = "sideMenu_predictions"
        val SIDEMENU_SHOP = "sideMenu_shop"
        val SIDEMENU_CHAT = "sideMenu_chat"

        val SIDEMENU_MY = "sideMenu_my"
        val SIDEMENU_WON = "sideMenu_won"
        val SIDEMENU_LOST = "sideMenu_lost"
        val SIDEMENU_PENDING = "sideMenu_pending"

        val SIDEMENU_USERNAME = "sideMenu_username"
        val SIDEMENU_EMAIL = "sideMenu_email"
        val SIDEMENU_SAVE = "sideMenu_save"
        val SIDEMENU_RANK = "sideMenu_rank"

        val SIDEMENU_LABEL_RANK = "sideMenu_label_rank"
        val SIDEMENU_LABEL_NAME = "sideMenu_label_name"
        val SIDEMENU_LABEL_POINTS = "sideMenu_label_points"
        val SIDEMENU_INFO_SAVED = "sideMenu_info_saved"
        val SIDEMENU_INVALID_USERNAME = "sideMenu_username_validation"
        val SIDEMENU_INVALID_EMAIL = "sideMenu_email_validation"
        val SIDEMENU_CHEER = "sideMenu_cheer"
        val SIDEMENU_CHAT_TITLE = "sideMenu_chat"
        val SIDEMENU_LEADERBOARD_REFRESH = "sideMenu_leaderboard_refresh"
        val SIDEMENU_BOTTOM_SLIP_TITLE = "sideMenu_bottomSlip_title"
        val SIDEMENU_BOTTOM_SLIP_SHOW = "sideMenu_bottomSlip_show"
        val SIDEMENU_BOTTOM_SLIP_HIDE_EIGHT_HOURS = "sideMenu_bottomSlip_hide_eight_hours"
        val SIDEMENU_BOTTOM_SLIP_HIDE_ONE_WEEK = "sideMenu_bottomSlip_hide_one_week"
        val SIDEMENU_BOTTOM_SLIP_HIDE_FOREVER = "sideMenu_bottomSlip_hide_forever"
        val SIDEMENU_BOTTOM_SLIP_X_HOURS_LEFT = "sideMenu_bottomSlip_X_hours_left"
        /**
         * Null means no override: the companion isRTL then reports false, while the instance isRTL
         * falls back to the context's layout direction.
         */
        private var enabledRTL: Boolean? = null

        private var language: String? = null
        private var translations: Map<String, String>? = null

        /**
         * Both "heb" and "he" are turned into "iw", the older ISO code for Hebrew that Locale
         * uses. The stored language only affects Translation instances created afterwards, because
         * it is read in init.
         */
        fun configure(language: String?, context: Context) {
            this.language = language
            if(this.language == "heb" || this.language == "he"){
                this.language = "iw"
            }
        }

        /**
         * Replaces the whole map rather than merging into it, and keeps only entries whose values
         * are strings. For example, {"a":"x","b":2} becomes {a=x}. Null content or malformed JSON
         * leaves the earlier map in place; a parse error is only printed.
         */
        fun addContent(content: String?) {
            try {
                if (content != null) {
                    val outputJsonObj = JSONObject(content)
                    translations = outputJsonObj.toMap().mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        fun setRTL(enabled: Boolean) {
            enabledRTL = enabled
        }

        /**
         * Reads the shared override alone and never looks at a context, so it returns false until
         * setRTL is called.
         */
        fun isRTL(): Boolean {
            return enabledRTL ?: false
        }

        // Some callers read it as a property.
        @get:JvmName("isRTLValue") val isRTL: Boolean get() = isRTL()
    }

    /**
     * Builds a configuration whose locale and layout direction come from the configured language
     * and swaps in a context derived from it. Later resource lookups and the instance isRTL check
     * therefore follow that language. With no language set, the caller's context is kept
     * unchanged.
     */
    init {
        language?.let {
            val loc = Locale(it)
            val config = Configuration()
            config.setLocale(loc)
            config.setLayoutDirection(loc)
            this.context = this.context?.createConfigurationContext(config)
        }
    }

    /**
     * The runtime map wins over resources. When a key is in neither place, getStringId returns -1,
     * getString throws, and the catch turns that into an empty string, so this method never
     * throws.
     */
    fun translate(key: String): String {
        try {
            val text = translations?.get(key)
            if (text == null) {
                return context?.getString(getStringId(key)) ?: ""
            }
            return text
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * For each replacement it tries three placeholder forms in turn: "{{ key }}", then "{{key}}",
     * then "{{ key }}" with one trailing "s" removed from the key. Only the first form found is
     * replaced, though every occurrence of that form is. For example, key "points" with value "5"
     * turns "You got {{ point }}" into "You got 5". If no form matches, the text is left as it is.
     */
    fun translate(key: String, replacements: Map<String, String>): String {
        var text = translate(key)
        for (item in replacements) {
            if (text.contains("{{ ${item.key} }}")) {
                text = text.replace("{{ ${item.key} }}", item.value)
            } else if (text.contains("{{${item.key}}}")) {
                text = text.replace("{{${item.key}}}", item.value)
            } else if (text.contains("{{ ${item.key.removeSuffix("s")} }}")) {
                text = text.replace("{{ ${item.key.removeSuffix("s")} }}", item.value)
            }
        }
        return text
    }

    // Resolves the R.string id for a resource name via reflection; -1 when not found.
    private fun getStringId(resourceName: String): Int {
        // The id is read by reflection from the static field of R.string that has the same name.
        // Because the field is static, the object passed to getInt is ignored.
        return try {
            val idField = R.string::class.java.getDeclaredField(resourceName)
            idField.getInt(idField)
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * An explicit setRTL value takes priority. Otherwise the result comes from the layout
     * direction of the context set up in init, so a language of "iw" (or "he", after configure
     * maps it) gives a right-to-left result.
     */
    fun isRTL(): Boolean {
        return enabledRTL ?: (context?.resources?.configuration?.layoutDirection == View.LAYOUT_DIRECTION_RTL)
    }

    // Some callers read it as a property.
    @get:JvmName("isRTLValue") val isRTL: Boolean get() = isRTL()

}
