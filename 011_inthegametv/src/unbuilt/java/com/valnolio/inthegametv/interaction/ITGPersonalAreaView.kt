/*
 * Shows a product purchase panel for D-pad/TV navigation, where the user types a country code and
 * phone number on an on-screen keypad and asks the host to send an SMS for buying the product.
 * configure() runs the setup in a fixed order: focus directions, server design, translated texts,
 * the country code list adapter, the initial field values, and finally the click listeners. Keypad
 * clicks go to addDigit, removeLastNumberChar and clearPhone. These route input into the country
 * code field while it is selected (that selected flag plus the list visibility act as the
 * "choosing a country" state) and into the phone field otherwise. sendSMS validates the input,
 * sets the shared waiting flag and calls the listener; the host answers through didSendSMS, which
 * switches between the send, loading and done/resend states. focusSearch and setLayoutDirection
 * together keep D-pad focus inside the panel in both LTR and RTL layouts.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.StateSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.ITGOverlayView
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.Country
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.utils.DirectionHelper
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.setGradient
import kotlinx.android.synthetic.main.view_personal_area.view.*
import java.text.NumberFormat
import java.util.Currency
import kotlin.math.roundToInt

internal class ITGPersonalAreaView : LifecycleAwareLinearLayout, ITGFocusableView {

    companion object {
        /**
         * addDigit appends to the country code only while its length is below this value, so a
         * typed code can reach at most 4 digits; a fifth digit goes to the phone field instead.
         */
        private const val MAX_COUNTRY_CODE_LENGTH = 4

        private const val MIN_PHONE_LENGTH = 7
        private const val MAX_PHONE_LENGTH = 10
        /**
         * Used by isValid: a 6-digit phone is rejected and a 7-digit one accepted; addDigit also
         * stops appending at MAX_PHONE_LENGTH, so typed numbers never exceed 10 digits.
         */
        private val PHONE_LENGTH_RANGE = MIN_PHONE_LENGTH..MAX_PHONE_LENGTH
    }

    /**
     * didRequestBuySMS is only called from sendSMS after validation passes. The host must later
     * call didSendSMS, because that is the only place the waiting flag is cleared.
     * closePersonalAreaView is called by the done button with fromButton = false.
     */
    interface PersonalAreaViewListener {

        fun closePersonalAreaView(view: ITGPersonalAreaView, fromButton: Boolean)

        fun didRequestBuySMS(productID: String, countryCode: String, phone: String, save: Boolean)
    }

    /**
     * Only this constructor inflates the layout. The attribute constructors run initAttrs, whose
     * body is empty, so with them loadLayout must be called before configure or any method that
     * looks up child views.
     */
    constructor(context: Context?) : super(context) {
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    internal var listener: PersonalAreaViewListener? = null

    /**
     * Used both for every visible label and for the isRTL checks that pick focus directions.
     */
    internal var translation = Translation(context)

    internal var product: Product? = null

    /**
     * Set by sendSMS just before the listener call and cleared only in didSendSMS; while it is
     * true, later send/resend clicks that pass validation return without calling the listener
     * again.
     */
    private var waiting: Boolean = false

    /**
     * True only when configure got both a non-empty phone and a non-empty country code; it makes
     * the send button, rather than pad0, the first focused view.
     */
    private var hasSavedPhone: Boolean = false

    /**
     * Created in setupCountryCodes; invalidateState reads its item count to decide whether the
     * country list can take focus.
     */
    private var countryCodeAdapter: CountryCodeAdapter? = null

    /**
     * Attaches view_personal_area as children of this layout, which the synthetic view properties
     * and findViewById calls depend on.
     */
    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_personal_area, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {
    }

    /**
     * Order matters here. setupCountryCodes must run before setupInitialViewState, because
     * setupCountryCode filters through the adapter created there. product is stored before
     * listeners are attached, so sendSMS finds it.
     */
    internal fun configure(
        product: Product,
        designInfo: DesignInfo?,
        countryList: List<Country>,
        countryCode: String?,
        phone: String?,
        environment: ITGEnvironment,
        font: Font?
    ) {
        Log.d(javaClass.simpleName, "configure $product")
        setLayoutDirection()
        applyDesign(designInfo, environment.resourceBaseURL, font)
        setupTranslation()
        setupCountryCodes(countryList, designInfo, font, environment.resourceBaseURL)
        this.product = product
        // Example: phone "5551234" with a null country code gives false, so focus starts on pad0
        // instead of the send button.
        hasSavedPhone = !phone.isNullOrEmpty() && !countryCode.isNullOrEmpty()
        setupInitialViewState(product, environment, phone, countryCode, countryList)
        setupListeners()
    }

    /**
     * Starts from the default search result, which already honours the nextFocus ids set in
     * setLayoutDirection, then overrides it for specific regions. The first matching branch wins,
     * and the final branches keep focus from leaving the panel.
     */
    override fun focusSearch(focused: View?, direction: Int): View {
        val newFocus: View? = super.focusSearch(focused, direction)

        // Save Number Part: go to resend button if is in done mode
        if (direction == View.FOCUS_DOWN && focused != null && isSaveNumberPart(focused) && findViewById<Button>(R.id.buttonDone).isVisible) {
            return findViewById<Button>(R.id.buttonResend)
        }

        // Phone Area Part:
        return if (direction == View.FOCUS_DOWN && focused != null && isPhoneArea(focused) && !isCountryCodeListShown()) {
            findViewById(R.id.saveContainer)
        } else if (direction == View.FOCUS_DOWN && focused != null && isCountryCodeListPart(focused)) {
            findViewById(R.id.saveContainer)
        } else if (direction == View.FOCUS_UP && focused != null && isSaveNumberPart(focused)) {
            // Moving up from the save row goes back to the list if it is shown, otherwise to the
            // country code field.
            if (isCountryCodeListShown()) findViewById<RecyclerView>(R.id.rvCountryCodes) else findViewById<TextView>(R.id.tvCountryCode)
        } else if (direction == View.FOCUS_UP && focused != null && isCountryCodeListPart(focused)) {
            findViewById<TextView>(R.id.tvCountryCode)
        }

        // Phone pad part
        else if (DirectionHelper.isDirectionEnd(this, direction)
            && (focused == newFocus || newFocus?.id == findViewById<TextView>(R.id.tvPhone).id)
            && focused != null
            && isPhonePadPart(focused)
        ) {
            if (isCountryCodeListShown()) findViewById<RecyclerView>(R.id.rvCountryCodes) else findViewById<TextView>(R.id.tvCountryCode)
        } else if (DirectionHelper.isDirectionStart(this, direction) && focused != null && isCountryCodeListPart(focused)) {
            // Moving toward the start from the country list returns to the keypad key next to it,
            // which is pad1 in RTL and padClear in LTR, matching the ids set in
            // setLayoutDirection.
            if (translation.isRTL()) findViewById<Button>(R.id.pad1) else findViewById(R.id.padClear)
        } else if (newFocus != null && isPersonalAreaPart(newFocus)) {
            newFocus
        } else {
            focused ?: findViewById<Button>(R.id.pad1)
        }
    }

    /**
     * The digit goes to the country code when both fields are empty, or when the code field is
     * selected and shorter than 4. Otherwise it goes to the phone, if that has room. Example: with
     * both empty, pressing 4 sets the code to "4" and opens the list filtered by "4". With the
     * code "1234" selected, pressing 5 closes the list and sets the phone to "5". With a 10-digit
     * phone and an unselected code, the digit is dropped.
     */
    @SuppressLint("SetTextI18n")
    fun addDigit(digit: String) {
        val countryCode = findViewById<TextView>(R.id.tvCountryCode).text.toString()
        val phone = findViewById<TextView>(R.id.tvPhone).text.toString()

        val isEmpty = phone.isEmpty() && countryCode.isEmpty()
        val isCountryCodeSelected = findViewById<TextView>(R.id.tvCountryCode).isSelected
        val isCountryCodeFilled = countryCode.length < MAX_COUNTRY_CODE_LENGTH

        // Update corresponding fild
        if (isEmpty || (isCountryCodeSelected && isCountryCodeFilled)) {
            // Fill Country Code
            findViewById<TextView>(R.id.tvCountryCode).text = countryCode + digit
            startCountryCodeChoosing()
            refreshCountryCodes()

        } else if (phone.length < MAX_PHONE_LENGTH) {
            // Fill Phone Number
            stopCountryCodeChoosing()
            // INVISIBLE rather than GONE, so the error line keeps its space and the layout does
            // not jump when it reappears.
            findViewById<TextView>(R.id.tvInvalid).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvPhone).text = phone + digit

            // phone holds the text from before the append, so this is true for the 10th digit;
            // focus then moves to send, since no more digits fit.
            if (phone.length + 1 == MAX_PHONE_LENGTH) {
                findViewById<Button>(R.id.buttonSend).requestFocus()
            }
        }

        // Any edit after a successful send leaves the done state and shows the send button again.
        invalidateState()
    }

    /**
     * Posting defers the focus request to a later pass of the UI thread's queue, after the work
     * currently running there has finished.
     */
    fun startFocus() {
        post {
            if (hasSavedPhone) findViewById<Button>(R.id.buttonSend).requestFocus()
            else findViewById<Button>(R.id.pad0).requestFocus()
        }
    }

    /**
     * Same choice as startFocus, returned directly without posting.
     */
    override fun getInitialFocusView(): View = initialFocusView()

    fun initialFocusView(): View {
        return if (hasSavedPhone) findViewById<Button>(R.id.buttonSend)
        else findViewById<Button>(R.id.pad0)
    }

    /**
     * The done state is recognised by both resend and done being visible. It is only undone here,
     * so editing the number requires a fresh send.
     */
    private fun invalidateState() {
        // Reset to initial state
        if (findViewById<Button>(R.id.buttonResend).isVisible && findViewById<Button>(R.id.buttonDone).isVisible) {
            findViewById<Button>(R.id.buttonResend).visibility = View.GONE
            findViewById<Button>(R.id.buttonDone).visibility = View.GONE
            findViewById<TextView>(R.id.tvDoneInfo).visibility = View.GONE
            findViewById<Button>(R.id.buttonSend).visibility = View.VISIBLE
        }

        // If the adapter reports zero items (for example, a filter with no match), the list cannot
        // take focus and isCountryCodeListShown returns false. With no adapter at all, the
        // comparison is null != 0, which is true.
        findViewById<RecyclerView>(R.id.rvCountryCodes)?.isFocusable = countryCodeAdapter?.itemCount != 0
    }

    /**
     * Validation runs before the waiting check, so invalid input still shows the error while a
     * request is pending. The save flag passed to the listener is the switch's checked state at
     * click time.
     */
    private fun sendSMS() {

        // Does nothing at all until configure has stored a product.
        val productID = product?.id ?: return
        val phone = findViewById<TextView>(R.id.tvPhone).text.toString()
        val countryCode = findViewById<TextView>(R.id.tvCountryCode).text.toString()

        // Verify Valid Phone first
        if (!isValid(phone) || !isCountryCodeValid(countryCode)) {
            findViewById<TextView>(R.id.tvInvalid).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvInvalid).text = translation.translate(Translation.USER_AREA_10_DIGITS)
            return
        }

        // Block clicks
        if (waiting) return
        waiting = true

        // Show loading indicator
        findViewById<Button>(R.id.buttonSend).visibility = View.GONE
        findViewById<Button>(R.id.buttonResend).visibility = View.GONE
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.VISIBLE

        listener?.didRequestBuySMS(productID, countryCode, phone, findViewById<Switch>(R.id.saveSwitch).isChecked)
    }

    /**
     * Must be called after each didRequestBuySMS. Success switches to the done state and focuses
     * the done button. Failure shows resend again if the done button is still visible (a failed
     * resend), otherwise it shows send, and then shows the error text.
     */
    fun didSendSMS(success: Boolean) {
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.GONE

        if (success) {
            findViewById<Button>(R.id.buttonSend).visibility = View.GONE
            findViewById<Button>(R.id.buttonResend).visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonDone).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDoneInfo).visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonDone).requestFocus()
            // Cleared on both paths so that the next send or resend click reaches the listener.
            waiting = false
            return
        }

        if (findViewById<Button>(R.id.buttonDone).visibility == View.VISIBLE) findViewById<Button>(R.id.buttonResend).visibility = View.VISIBLE
        else findViewById<Button>(R.id.buttonSend).visibility = View.VISIBLE
        findViewById<Button>(R.id.buttonSend).requestFocus()

        Log.e("SMS", "Error sending message")
        findViewById<TextView>(R.id.tvInvalid).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvInvalid).text = translation.translate(Translation.USER_AREA_SMS_ERROR)

        waiting = false
    }

    /**
     * TextUtils.isDigitsOnly returns true for an empty string; the length range is what rejects
     * empty input here.
     */
    private fun isValid(phone: String): Boolean {
        // Check if only contains digits and between min and max length
        return TextUtils.isDigitsOnly(phone) && phone.length in PHONE_LENGTH_RANGE
    }

    /**
     * isNotEmpty is needed because isDigitsOnly accepts the empty string.
     */
    private fun isCountryCodeValid(countryCode: String): Boolean {
        // Check if only contains digits
        return TextUtils.isDigitsOnly(countryCode) && countryCode.isNotEmpty()
    }

    /**
     * Called when a child wants focus
     */
    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
    }

    /**
     * Set the move directions depending on layout direction
     */
    fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvCountryCode).apply {
                nextFocusLeftId = R.id.tvPhone
            }

            findViewById<TextView>(R.id.tvPhone).apply {
                nextFocusLeftId = R.id.tvPhone
            }

            findViewById<LinearLayout>(R.id.saveContainer).apply {
                nextFocusLeftId = R.id.saveContainer
                // In RTL, moving right from the save row lands on padClear, and moving right from
                // the action buttons lands on pad0.
                nextFocusRightId = R.id.padClear
            }

            findViewById<Button>(R.id.buttonSend).apply {
                nextFocusLeftId = R.id.buttonSend
                nextFocusRightId = R.id.pad0
            }

            findViewById<Button>(R.id.buttonResend).apply {
                nextFocusLeftId = R.id.buttonResend
                nextFocusRightId = R.id.pad0
            }

            findViewById<Button>(R.id.buttonDone).apply {
                nextFocusLeftId = R.id.buttonDone
                nextFocusRightId = R.id.pad0
            }

            findViewById<ImageButton>(R.id.padClear).apply {
                nextFocusLeftId = R.id.pad3
            }

            findViewById<Button>(R.id.padBtn).apply {
                nextFocusLeftId = R.id.pad9
            }

            findViewById<Button>(R.id.pad4).apply {
                nextFocusLeftId = R.id.tvCountryCode
            }

            findViewById<Button>(R.id.pad0).apply {
                nextFocusLeftId = R.id.tvCountryCode
                nextFocusRightId = R.id.pad0
            }

            findViewById<Button>(R.id.pad3).apply {
                nextFocusRightId = R.id.padClear
            }

            findViewById<Button>(R.id.pad6).apply {
                nextFocusRightId = R.id.pad6
            }

            findViewById<Button>(R.id.pad9).apply {
                nextFocusRightId = R.id.padBtn
            }

            findViewById<Button>(R.id.pad1).apply {
                nextFocusLeftId = R.id.tvCountryCode
            }

            findViewById<Button>(R.id.pad4).apply {
                nextFocusLeftId = R.id.tvCountryCode
            }

            findViewById<Button>(R.id.pad7).apply {
                nextFocusLeftId = R.id.tvCountryCode
            }

            // In RTL, moving right from the country list goes to pad1, the same key focusSearch
            // picks when leaving the list toward the start.
            findViewById<RecyclerView>(R.id.rvCountryCodes).apply {
                nextFocusRightId = R.id.pad1
            }
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR

            findViewById<TextView>(R.id.tvPhone).apply {
                nextFocusRightId = R.id.tvPhone
            }

            findViewById<TextView>(R.id.tvCountryCode).apply {
                // In LTR, moving left from the country code field returns to padClear.
                nextFocusLeftId = R.id.padClear
            }

            findViewById<LinearLayout>(R.id.saveContainer).apply {
                nextFocusRightId = R.id.saveContainer
                nextFocusLeftId = R.id.pad3
            }

            findViewById<Button>(R.id.buttonSend).apply {
                nextFocusRightId = R.id.buttonSend
                nextFocusLeftId = R.id.pad0
            }

            findViewById<Button>(R.id.buttonResend).apply {
                nextFocusRightId = R.id.buttonResend
                nextFocusLeftId = R.id.pad0
            }

            findViewById<Button>(R.id.buttonDone).apply {
                nextFocusRightId = R.id.buttonDone
                nextFocusLeftId = R.id.pad0
            }

            findViewById<ImageButton>(R.id.padClear).apply {
                nextFocusLeftId = R.id.pad3
            }

            findViewById<Button>(R.id.pad4).apply {
                nextFocusLeftId = R.id.pad4
            }

            findViewById<Button>(R.id.padBtn).apply {
                nextFocusLeftId = R.id.pad9
            }

            findViewById<Button>(R.id.pad0).apply {
                nextFocusLeftId = R.id.pad0
            }

            findViewById<Button>(R.id.pad1).apply {
                nextFocusLeftId = R.id.pad1
            }

            findViewById<Button>(R.id.pad4).apply {
                nextFocusLeftId = R.id.pad4
            }

            findViewById<Button>(R.id.pad7).apply {
                nextFocusLeftId = R.id.pad7
            }

            findViewById<Button>(R.id.pad0).apply {
                nextFocusRightId = R.id.tvCountryCode
            }

            findViewById<Button>(R.id.pad3).apply {
                nextFocusRightId = R.id.padClear
            }

            findViewById<Button>(R.id.pad6).apply {
                nextFocusRightId = R.id.tvCountryCode
            }

            findViewById<Button>(R.id.pad9).apply {
                nextFocusRightId = R.id.padBtn
            }

            // In LTR, moving left from the country list goes to padClear, matching focusSearch's
            // start-direction branch.
            findViewById<RecyclerView>(R.id.rvCountryCodes).apply {
                nextFocusLeftId = R.id.padClear
            }
        }

        // Set after both branches, so moving down from the bottom digit row reaches pad0 in either
        // direction.
        findViewById<Button>(R.id.pad7).apply {
            nextFocusDownId = R.id.pad0
        }
        findViewById<Button>(R.id.pad8).apply {
            nextFocusDownId = R.id.pad0
        }
        findViewById<Button>(R.id.pad9).apply {
            nextFocusDownId = R.id.pad0
        }
    }

    /**
     * Apply design modifications comming from the Server
     */
    private fun applyDesign(designInfo: DesignInfo?, resourceBaseURL: String?, font: Font?) {
        designInfo ?: return

        val textViews = arrayOf(
            pad0, pad1, pad2, pad3, pad4, pad5, pad6, pad7, pad8, pad9, padBtn, tvInvalid, tvInstructions,
            tvCountryCode, tvPhone, tvInvalid, tvSavePhone, tvDoneInfo, tvTitle, tvDescription, tvDiscountLabel, tvDiscount,
            tvPrice, tvBottomProductLabel, buttonSend, buttonResend, buttonDone
        ).toList()
        RemoteFontManager.applyFont(textViews, this, designInfo.character?.fontFamily, font, resourceBaseURL)

        // A null or blank text color leaves the text colors untouched; only a non-blank value is
        // parsed and applied.
        val mainColor = designInfo.character?.textColor.takeUnless { it.isNullOrBlank() }?.let {
            Color.parseColor(it)
        }
        val mainColorTextViews = arrayOf(
            pad0, pad1, pad2, pad3, pad4, pad5, pad6, pad7, pad8, pad9, padBtn, tvInvalid, tvInstructions,
            tvCountryCode, tvPhone, tvSavePhone, tvDoneInfo, buttonSend, buttonResend, buttonDone
        ).toList()
        mainColor?.let { color ->
            mainColorTextViews.forEach { textView ->
                textView.setTextColor(color)
            }
        }

        // Error in ButtonError color
        designInfo.defaultButton?.backgroundColor.takeUnless { it.isNullOrBlank() }?.let {
            Color.parseColor(it)
        }?.let { color ->
            // Buttons: Primary
            tvInvalid.setTextColor(color)

            arrayOf(
                buttonSend,
                buttonResend,
                buttonDone
            ).forEach {
                // In RTL layouts the gradient direction is inverted so it mirrors the layout.
                val isRTL = Translation.isRTL()
                it.setGradient(color, forPrimary=true, inverseGradient=isRTL, context=context)
            }

            // Buttons: Secondary
            arrayOf(
                pad0, pad1, pad2, pad3, pad4, pad5, pad6, pad7, pad8, pad9, padBtn, padClear
            ).forEach {
                val isRTL = Translation.isRTL()
                it.setGradient(color, forPrimary=false, inverseGradient=isRTL, context=context, roundedEdges=true)
            }

            // Separators
            val verticalDrawable = resources.getDrawable(R.drawable.vertical_gradient, null)
            verticalDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            llVerticalSeparator?.background = verticalDrawable
            llSeparatorStart?.background = ColorDrawable(color)
            llSeparatorEnd?.background = ColorDrawable(color)
            // A ColorStateList uses the first matching state: unchecked shows the switchOff
            // resource color, checked shows the design color.
            val states = arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            )
            val colors = intArrayOf(
                ContextCompat.getColor(context, R.color.switchOff),
                color
            )
            val switchThumbColorStateList = ColorStateList(states, colors)
            // Switch.setThumbTintList exists only from API 23, so on older devices the thumb keeps
            // its default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                saveSwitch.thumbTintList = switchThumbColorStateList
            }
            loadingIndicator.indeterminateTintList = ColorStateList.valueOf(color)

            // Phone Number Field
            val focusedFieldDrawable = resources.getDrawable(R.drawable.popup_field_focused, null) as GradientDrawable
            val normalFieldDrawable = resources.getDrawable(R.drawable.popup_field_normal, null)
            focusedFieldDrawable.setStroke(dpToPixel(1, context), color)
            val stateList = StateListDrawable()
            stateList.addState(intArrayOf(android.R.attr.state_focused), focusedFieldDrawable)
            stateList.addState(intArrayOf(android.R.attr.state_selected), focusedFieldDrawable)
            stateList.addState(intArrayOf(/* default state */), normalFieldDrawable)
            findViewById<TextView>(R.id.tvPhone).background = stateList

            // Country Number Field
            val focusedFieldDrawable2 = resources.getDrawable(R.drawable.popup_field_focused, null) as GradientDrawable
            val normalFieldDrawable2 = resources.getDrawable(R.drawable.popup_field_normal, null)
            focusedFieldDrawable2.setStroke(dpToPixel(1, context), color)
            val stateList2 = StateListDrawable()
            stateList2.addState(intArrayOf(android.R.attr.state_focused), focusedFieldDrawable2)
            stateList2.addState(intArrayOf(android.R.attr.state_selected), focusedFieldDrawable2)
            stateList2.addState(intArrayOf(/* default state */), normalFieldDrawable2)
            findViewById<TextView>(R.id.tvCountryCode).background = stateList2

            // Save Number Container
            val focusedFieldDrawable3 = resources.getDrawable(R.drawable.popup_field_focused, null) as GradientDrawable
            // The save row has no visible background until it is focused or selected.
            val normalFieldDrawable3 = ColorDrawable(Color.TRANSPARENT)
            focusedFieldDrawable3.setStroke(dpToPixel(1, context), color)
            val stateList3 = StateListDrawable()
            stateList3.addState(intArrayOf(android.R.attr.state_focused), focusedFieldDrawable3)
            stateList3.addState(intArrayOf(android.R.attr.state_selected), focusedFieldDrawable3)
            stateList3.addState(intArrayOf(/* default state */), normalFieldDrawable3)
            findViewById<LinearLayout>(R.id.saveContainer).background = stateList3
        }
    }

    /**
     * Setup translation keys
     */
    private fun setupTranslation() {
        findViewById<TextView>(R.id.tvSavePhone).text = translation.translate(Translation.USER_AREA_SAVE_NUMBER)
        findViewById<TextView>(R.id.tvInstructions).text = translation.translate(Translation.USER_AREA_SCAN_OR_NUMBER)
        findViewById<TextView>(R.id.tvDoneInfo).text = translation.translate(Translation.USER_AREA_NOT_RECEIVED)
        findViewById<Button>(R.id.padBtn).text = translation.translate(Translation.USER_AREA_CLEAR)
        findViewById<Button>(R.id.buttonSend).text = translation.translate(Translation.USER_AREA_SEND_SMS)
        findViewById<Button>(R.id.buttonResend).text = translation.translate(Translation.USER_AREA_RESEND_SMS)
        findViewById<Button>(R.id.buttonDone).text = translation.translate(Translation.USER_AREA_EXIT)
        // Looked up with a safe call, so a layout without this label is skipped.
        findViewById<TextView>(R.id.tvBottomProductLabel)?.text = translation.translate(Translation.USER_AREA_PRODUCT_BOTTOM)

        // Hints are shown only while the fields are empty, for example after clearPhone.
        findViewById<TextView>(R.id.tvCountryCode).hint = translation.translate(Translation.USER_AREA_COUNTRY_CODE)
        findViewById<TextView>(R.id.tvPhone).hint = translation.translate(Translation.USER_AREA_PHONE_NUMBER)
    }

    private fun setupCountryCodes(
        countryList: List<Country>,
        designInfo: DesignInfo?,
        font: Font?,
        resourceBaseURL: String?
    ) {
        // Picking a country in the list calls setupCountryCode with that country's code, which
        // fills the field, closes the list and moves focus to the phone field.
        countryCodeAdapter = CountryCodeAdapter(
            allCountries = countryList,
            lifecycleOwner = this,
            designInfo = designInfo,
            font = font,
            resourceBaseURL = resourceBaseURL
        ) { country ->
            setupCountryCode(countryCode = country.code, countryList = countryList)
        }
        findViewById<RecyclerView>(R.id.rvCountryCodes)?.layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvCountryCodes)?.adapter = countryCodeAdapter
    }

    /**
     * @param countryCode country code in ISO or numeric format
     */
    private fun setupCountryCode(countryCode: String?, countryList: List<Country>) {

        val countryCodeFallback = if (countryList.isEmpty()) countryCode else null

        val code = countryList
            .firstOrNull { it.countryCode == countryCode || it.code == countryCode || it.country == countryCode }
            ?.let { it.code }
            ?: countryCodeFallback

        if (code.isNullOrBlank()) return

        // change country code
        findViewById<TextView>(R.id.tvCountryCode).text = code

        // filter view and request focus on it
        stopCountryCodeChoosing()
        filterCountryCodes(code)
        findViewById<TextView>(R.id.tvPhone)?.requestFocus()
    }

    /**
     * The country code field's selected flag is the single source for whether the list is open.
     */
    private fun switchCountryCodeChoosing() {
        if (findViewById<TextView>(R.id.tvCountryCode).isSelected) stopCountryCodeChoosing()
        else startCountryCodeChoosing()
    }

    private fun startCountryCodeChoosing() {
        findViewById<TextView>(R.id.tvCountryCode).isSelected = true
        findViewById<RecyclerView>(R.id.rvCountryCodes).visibility = View.VISIBLE
    }

    private fun stopCountryCodeChoosing() {
        findViewById<TextView>(R.id.tvCountryCode).isSelected = false
        findViewById<RecyclerView>(R.id.rvCountryCodes).visibility = View.GONE
    }

    /**
     * Shown means both visible and focusable; invalidateState sets focusable from the adapter's
     * item count.
     */
    private fun isCountryCodeListShown(): Boolean {
        return findViewById<RecyclerView>(R.id.rvCountryCodes)?.visibility == View.VISIBLE
                && findViewById<RecyclerView>(R.id.rvCountryCodes)?.isFocusable == true
    }

    private fun filterCountryCodes(query: String) {
        // use adapter to filter and recompute
        countryCodeAdapter?.filter(query)
    }

    /**
     * Re-filters with the current code text after every edit to it, so the list follows what has
     * been typed.
     */
    private fun refreshCountryCodes() {
        filterCountryCodes(findViewById<TextView>(R.id.tvCountryCode).text.toString())
    }

    // region remove chars

    private fun removeLastNumberChar() {
        val isCountryCodeTyping = findViewById<TextView>(R.id.tvCountryCode)?.isSelected == true
                || findViewById<TextView>(R.id.tvPhone).length() == 0

        if (isCountryCodeTyping) {
            removeLastCountryCodeChar()
            refreshCountryCodes()
        } else if (!findViewById<TextView>(R.id.tvPhone).text.isNullOrBlank()) removeLastPhoneChar()

        invalidateState()
    }

    private fun removeLastPhoneChar() {
        // Remove last char from Phone Number
        findViewById<TextView>(R.id.tvPhone).text = findViewById<TextView>(R.id.tvPhone).text.dropLast(1)
    }

    private fun removeLastCountryCodeChar() {
        // Remove last char from Country Code
        findViewById<TextView>(R.id.tvCountryCode)?.text = findViewById<TextView>(R.id.tvCountryCode).text.dropLast(1)
    }

    // endregion

    private fun clearPhone() {
        // Both fields are emptied but the list's open or closed state is left as it was; because
        // both fields are now empty, the next digit goes to the country code.
        findViewById<TextView>(R.id.tvCountryCode)?.text = ""
        findViewById<TextView>(R.id.tvPhone).text = ""
        invalidateState()
    }

    /**
     * Each call replaces the previous listeners, since setOnClickListener keeps only one listener
     * per view.
     */
    private fun setupListeners() {
        // Save container
        findViewById<LinearLayout>(R.id.saveContainer).setOnClickListener {
            findViewById<Switch>(R.id.saveSwitch).toggle()
        }

        // Phone Layout
        findViewById<TextView>(R.id.tvPhone).setOnClickListener {
            // Clicking the phone field moves focus to the keypad, where digits are entered.
            findViewById<Button>(R.id.pad0).requestFocus()
        }

        // Country code
        findViewById<TextView>(R.id.tvCountryCode).setOnClickListener {
            switchCountryCodeChoosing()
        }

        // Remove one char
        findViewById<ImageButton>(R.id.padClear).setOnClickListener {
            removeLastNumberChar()
        }

        // Clear phone
        findViewById<Button>(R.id.padBtn).setOnClickListener {
            clearPhone()
        }

        // Digits
        findViewById<Button>(R.id.pad0).setOnClickListener { addDigit("0") }
        findViewById<Button>(R.id.pad1).setOnClickListener { addDigit("1") }
        findViewById<Button>(R.id.pad2).setOnClickListener { addDigit("2") }
        findViewById<Button>(R.id.pad3).setOnClickListener { addDigit("3") }
        findViewById<Button>(R.id.pad4).setOnClickListener { addDigit("4") }
        findViewById<Button>(R.id.pad5).setOnClickListener { addDigit("5") }
        findViewById<Button>(R.id.pad6).setOnClickListener { addDigit("6") }
        findViewById<Button>(R.id.pad7).setOnClickListener { addDigit("7") }
        findViewById<Button>(R.id.pad8).setOnClickListener { addDigit("8") }
        findViewById<Button>(R.id.pad9).setOnClickListener { addDigit("9") }

        // Send SMS
        findViewById<Button>(R.id.buttonSend).setOnClickListener {
            sendSMS()
        }

        // Resend SMS
        findViewById<Button>(R.id.buttonResend).setOnClickListener {
            sendSMS()
        }

        // Ok
        findViewById<Button>(R.id.buttonDone).setOnClickListener {
            listener?.closePersonalAreaView(this, false)
        }
    }

    private fun setupInitialViewState(
        product: Product,
        environment: ITGEnvironment,
        phone: String?,
        countryCode: String?,
        countryList: List<Country>
    ) {
        // Texts
        findViewById<TextView>(R.id.tvTitle).text = product.name
        findViewById<TextView>(R.id.tvDescription).text = product.description
        findViewById<TextView>(R.id.tvInvalid).text = translation.translate(Translation.USER_AREA_10_DIGITS)

        findViewById<TextView>(R.id.tvInvalid).visibility = View.INVISIBLE
        setupPriceValue(product)
        setupDiscountValue(product)

        // Images
        if (!product.image.isNullOrEmpty()) {
            // Image paths are appended directly to resourceBaseURL, so they must be relative to
            // that base.
            Picasso.get()
                .load(environment.resourceBaseURL + product.image)
                .into(findViewById<ImageView>(R.id.ivProductImage))
        }
        if (!product.qrCodeImage.isNullOrBlank()) {
          Picasso.get()
              .load(environment.resourceBaseURL + product.qrCodeImage)
              .into(findViewById<ImageView>(R.id.qrCodeView))
        }

      // Phone
        if (!phone.isNullOrBlank()) {
            findViewById<TextView>(R.id.tvPhone).text = phone
        }
      // Runs even when no phone was saved; a matched code fills the field and moves focus to the
      // phone field.
      setupCountryCode(countryCode = countryCode, countryList = countryList)
    }

    /**
     * The price is hidden, along with its bottom label, when it is blank or exactly "0", "0.0" or
     * "0.00". Example: price "20", currency "EUR", discount 25 gives 20 × 0.75 = 15.0, formatted
     * as currency in the default locale with 0 to 2 fraction digits.
     */
    private fun setupPriceValue(product: Product) {
        val productPrice = product.price.takeUnless { it.isNullOrBlank() || it == "0" || it == "0.00" || it == "0.0" }
        if (productPrice != null) {
            // populate price
            val currency = runCatching { Currency.getInstance(product.currency) }.getOrNull()
            var priceValue = product.price.toDoubleOrNull()
            if (currency != null && priceValue != null) {

                // apply discount
                if (product.discount > 0.0) priceValue *= (1 - product.discount / 100.0)

                // format price
                val numberFormat = NumberFormat.getCurrencyInstance()
                numberFormat.maximumFractionDigits = 2
                numberFormat.minimumFractionDigits = 0
                numberFormat.currency = currency
                findViewById<TextView>(R.id.tvPrice).text = numberFormat.format(priceValue)
            } else {
                findViewById<TextView>(R.id.tvPrice).text = product.price
            }
        } else {
            findViewById<TextView>(R.id.tvPrice).text = null
            findViewById<TextView>(R.id.tvPrice).visibility = View.GONE
            findViewById<TextView>(R.id.tvBottomProductLabel).visibility = View.GONE
        }
    }

    private fun setupDiscountValue(product: Product) {
        // populate discount
        if (product.discount > 0.0) {
            findViewById<LinearLayout>(R.id.llDiscount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDiscountLabel).text = translation.translate(
                key = Translation.USER_AREA_DISCOUNT,
                groupVariables = mapOf(TranslationKey.PERCENT to "")
            )
            findViewById<TextView>(R.id.tvDiscount).text = "${product.discount.roundToInt()}%"
        } else {
            findViewById<LinearLayout>(R.id.llDiscount).visibility = View.GONE
        }
    }

    /**
     * Walks up the parent chain until it finds this class or runs out of View parents. focusSearch
     * uses it to reject default results outside the panel.
     */
    private fun isPersonalAreaPart(view: View): Boolean {
        return if (view is ITGPersonalAreaView || view.parent is ITGPersonalAreaView) true
        else if (view.parent is View) isPersonalAreaPart((view.parent as View))
        else false
    }

    /**
     * True for rvCountryCodes itself or any view nested under it, checked by walking the parents.
     */
    private fun isCountryCodeListPart(view: View): Boolean {
        return if (view.id == R.id.rvCountryCodes || (view.parent is View && (view.parent as View).id == R.id.rvCountryCodes)) true
        else if (view.parent is View) isCountryCodeListPart((view.parent as View))
        else false
    }

    /**
     * True for the phonePad container or anything nested inside it, such as the digit keys.
     */
    private fun isPhonePadPart(view: View): Boolean {
        return if (view.id == R.id.phonePad || (view.parent is View && (view.parent as View).id == R.id.phonePad)) true
        else if (view.parent is View) isPhonePadPart((view.parent as View))
        else false
    }

    /**
     * True for the save row or any of its descendants, such as the switch.
     */
    private fun isSaveNumberPart(view: View): Boolean {
        return if (view.id == R.id.saveContainer || (view.parent is View && (view.parent as View).id == R.id.saveContainer)) true
        else if (view.parent is View) isSaveNumberPart((view.parent as View))
        else false
    }

    /**
     * True for the country code field, the phone field, or anything nested inside either.
     */
    private fun isPhoneArea(view: View): Boolean {
        return if (view.id == R.id.tvCountryCode || view.id == R.id.tvPhone || (view.parent is View && (view.parent as View).id == R.id.tvCountryCode)
            || (view.parent is View && (view.parent as View).id == R.id.tvPhone)) true
        else if (view.parent is View) isPhoneArea((view.parent as View))
        else false
    }

    /**
     * Entries are added from most to least specific, because StateListDrawable picks the first
     * match. A view that is both focused and selected gets strokeColorSelectedAndFocused when
     * given (otherwise strokeColor), and WILD_CARD is the stroke-less fallback.
     */
    private fun View.applyFieldBackground(
        strokeColor: Int,
        backgroundColor: Int? = null,
        strokeColorSelectedAndFocused: Int? = null
    ) {
        val stateListDrawable = StateListDrawable()

        val onFocusDrawable = createGradient(backgroundColor, strokeColor)
        val onFocusAndSelectedDrawable = createGradient(backgroundColor, strokeColorSelectedAndFocused ?: strokeColor)
        val onNormalDrawable = createGradient(backgroundColor)

        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_focused, android.R.attr.state_selected),
            onFocusAndSelectedDrawable
        )
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            onFocusDrawable
        )
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_focused),
            onFocusDrawable
        )
        stateListDrawable.addState(
            StateSet.WILD_CARD,
            onNormalDrawable
        )
        background = stateListDrawable
    }

    /**
     * Corners are 4dp; a fill is set only when backgroundColor is non-null, and a 1dp stroke only
     * when strokeColor is non-null.
     */
    private fun createGradient(backgroundColor: Int?, strokeColor: Int? = null): GradientDrawable {
        val gradientDrawable = GradientDrawable()
        backgroundColor?.let {
            gradientDrawable.color = ColorStateList.valueOf(backgroundColor)
        }
        gradientDrawable.cornerRadius = ITGOverlayView.convertDpToPixel(context, 4).toFloat()
        strokeColor?.let {
            gradientDrawable.setStroke(ITGOverlayView.convertDpToPixel(context, 1), it)
        }
        return gradientDrawable
    }
}
