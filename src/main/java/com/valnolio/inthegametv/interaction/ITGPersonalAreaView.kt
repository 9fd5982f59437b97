/*
 * Shows one product (name, description, image, QR code, price, discount) and collects a country
 * code and phone number from an on-screen number pad, then asks a listener to send an SMS. The
 * layout must be inflated with loadLayout before configure, because every step looks up child
 * views by id. configure sets direction and focus links, styles the views, fills the texts, builds
 * the country-code adapter, loads the initial state and wires the click handlers. Digits go to the
 * country-code field while it is selected or both fields are empty, and to the phone field
 * otherwise; the country list filters as the code is typed. sendSMS validates the input, sets the
 * waiting flag and calls the listener, and the host's didSendSMS reply swaps in the Done/Resend
 * buttons or an error, while focusSearch steers D-pad moves between the pad, the fields, the list
 * and the save row.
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

import java.text.NumberFormat
import java.util.Currency

import kotlin.math.roundToInt

class ITGPersonalAreaView : LifecycleAwareLinearLayout, ITGFocusableView {

    /**
     * Host callback for the SMS request and for the Done button; while it is null those calls are
     * skipped.
     */
    internal var listener : PersonalAreaViewListener? = null
    /**
     * Set by sendSMS once input has passed validation and cleared by didSendSMS on either outcome,
     * so repeated presses cannot start a second request while one is outstanding.
     */
    private var waiting = false

    /**
     * Built from this view's context; it supplies every label and the RTL decision used by
     * setLayoutDirection and focusSearch.
     */
    internal var translation  = Translation(context)
    /**
     * Stored by configure; sendSMS returns at once while this is null.
     */
    internal var product : Product? = null

    /**
     * Chooses the first focus target: Send when a number was supplied to configure, pad0
     * otherwise.
     */
    private var hasSavedPhone = false

    /**
     * Created in setupCountryCodes and filtered with the typed code; its item count decides in
     * invalidateState whether the list can take focus.
     */
    private var countryCodeAdapter : CountryCodeAdapter? = null

    companion object {
        private const val MAX_COUNTRY_CODE_LENGTH = 4

        private const val MIN_PHONE_LENGTH = 7

        private const val MAX_PHONE_LENGTH = 10

        /**
         * Inclusive range: 7 to 10 digits pass isValid, so "5551234" is accepted and a 6-digit
         * number is rejected; addDigit stops at 10 digits.
         */
        private val PHONE_LENGTH_RANGE = MIN_PHONE_LENGTH..MAX_PHONE_LENGTH
    }

    constructor(context: Context?) : super(context) {
        // Inflates the layout right away, so configure can find the child views.
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context,attrs) {
        // Unlike the context-only constructor, this one does not call loadLayout.
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP) constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    internal fun loadLayout(){
        // attachToRoot is true, so the inflated views become children of this layout and are
        // reachable through findViewById.
        LayoutInflater.from(context).inflate(R.layout.view_personal_area,this,true)
    }

    private fun initAttrs(attrs : AttributeSet?) {
    }

    /**
     * Order matters: the adapter is built before setupInitialViewState, because setupCountryCode
     * filters through it. The product is stored before the listeners are attached, so sendSMS can
     * read its id.
     */
    internal fun configure(
        product : Product,
        designInfo: DesignInfo?,
        countryList: List<Country>,
        countryCode: String?,
        phone: String?,
        environment: ITGEnvironment,
        font: Font?,
    ) {
        Log.d(javaClass.simpleName,"configure $product")

        setLayoutDirection()
        applyDesign(designInfo, environment.resourceBaseURL, font)
        //setup translations
        setupTranslation()
        setupCountryCodes(countryList, designInfo, font, environment.resourceBaseURL)

        this.product = product

        // Both values must be non-empty. For example, a phone of "5551234" with an empty code
        // gives false, so focus starts on pad0 rather than Send.
        hasSavedPhone = !phone.isNullOrEmpty() && !countryCode.isNullOrEmpty()
        setupInitialViewState(product, environment, phone, countryCode, countryList)

        setupListeners()
    }

    /**
     * Rules are checked in order and the first match wins; each needs a non-null focused view. Any
     * other move keeps the default result only if it lands inside a personal-area view hierarchy,
     * and otherwise stays on the focused view (or pad1), so focus cannot leave this panel.
     */
    override fun focusSearch(focused: View?, direction: Int): View {
        val newFocus: View? = super.focusSearch(focused, direction)
        // After a successful send Done is visible; moving down from the save row then goes to
        // Resend.
        if (direction == View.FOCUS_DOWN && focused != null && isSaveNumberPart(focused) && findViewById<Button>(R.id.buttonDone).isVisible) {
            return findViewById(R.id.buttonResend)
        }
        // Moving down from a phone field skips to the save row unless the country list is showing,
        // in which case the default search can enter the list.
        if (direction == View.FOCUS_DOWN && focused != null && isPhoneArea(focused) && !isCountryCodeListShown()) {
            return findViewById(R.id.saveContainer)
        }
        if (direction == View.FOCUS_DOWN && focused != null && isCountryCodeListPart(focused)) {
            return findViewById(R.id.saveContainer)
        }
        // Moving up from the save row returns to the list when it is shown, or else to the
        // country-code field.
        if (direction == View.FOCUS_UP && focused != null && isSaveNumberPart(focused)) {
            return if (isCountryCodeListShown()) {
                findViewById(R.id.rvCountryCodes)
            } else {
                findViewById(R.id.tvCountryCode)
            }
        }
        if (direction == View.FOCUS_UP && focused != null && isCountryCodeListPart(focused)) {
            return findViewById(R.id.tvCountryCode)
        }
        // Moving toward the end edge from a pad key, when the default search would stay put or
        // land on tvPhone, goes to the country list or the code field instead.
        if (DirectionHelper.isDirectionEnd(this, direction) && (focused == newFocus || newFocus?.id == findViewById<TextView>(R.id.tvPhone).id) && focused != null && isPhonePadPart(focused)) {
            return if (isCountryCodeListShown()) {
                findViewById(R.id.rvCountryCodes)
            } else {
                findViewById<TextView>(R.id.tvCountryCode)
            }
        }
        // Moving toward the start edge from the list goes back to the pad: pad1 in RTL and
        // padClear in LTR.
        if (DirectionHelper.isDirectionStart(this, direction) && focused != null && isCountryCodeListPart(focused)) {
            return if (translation.isRTL()) {
                findViewById(R.id.pad1)
            } else {
                findViewById(R.id.padClear)
            }
        }
        return if (newFocus != null && isPersonalAreaPart(newFocus)) {
            newFocus
        } else {
            focused?: findViewById(R.id.pad1)
        }
    }

    /**
     * Because && binds tighter than ||, the code field takes the digit when both fields are empty,
     * or when it is selected and holds fewer than 4 characters. For example, code "1" that is not
     * selected with an empty phone sends the digit to the phone field. Typing into the code opens
     * the list and refilters it on each digit.
     */
    @SuppressLint("SetTextI18n")
    fun addDigit(digit: String) {
        val countryCode = findViewById<TextView>(R.id.tvCountryCode).text.toString()
        val phone = findViewById<TextView>(R.id.tvPhone).text.toString()

        val isCountryCodeTyping = phone.isEmpty() && countryCode.isEmpty() || findViewById<TextView>(R.id.tvCountryCode).isSelected && countryCode.length < 4
        if (isCountryCodeTyping) {
            findViewById<TextView>(R.id.tvCountryCode).text = countryCode + digit
            startCountryCodeChoosing()
            refreshCountryCodes()
        } else {
            if (phone.length < MAX_PHONE_LENGTH) {
                stopCountryCodeChoosing()
                findViewById<TextView>(R.id.tvInvalid).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tvPhone).text = phone + digit
                // phone is the text before this digit, so a length of 9 plus one means the field
                // just reached 10 digits and focus moves to Send.
                if (phone.length + 1 == MAX_PHONE_LENGTH) {
                    findViewById<Button>(R.id.buttonSend).requestFocus()
                }
            }
        }

        // Runs after every edit, so changing the number after a successful send brings the Send
        // button back.
        invalidateState()
    }

    fun startFocus() {
        // The focus request is posted to the view's message queue instead of running right away.
        post {
            if (hasSavedPhone) {
                findViewById<Button>(R.id.buttonSend).requestFocus()
            } else {
                findViewById<Button>(R.id.pad0).requestFocus()
            }
        }
    }

    override fun getInitialFocusView() = initialFocusView()

    /**
     * Makes the same choice as startFocus, but returns the view without posting.
     */
    fun initialFocusView(): View = if (hasSavedPhone) {
        findViewById<Button>(R.id.buttonSend)
    } else {
        findViewById<Button>(R.id.pad0)
    }

    private fun invalidateState() {
        // Resend and Done are both visible only after a successful send; any edit resets the panel
        // to the single Send button.
        if (findViewById<Button>(R.id.buttonResend).isVisible && findViewById<Button>(R.id.buttonDone).isVisible) {
            findViewById<Button>(R.id.buttonResend).isVisible = false
            findViewById<Button>(R.id.buttonDone).isVisible = false
            findViewById<TextView>(R.id.tvDoneInfo).isVisible = false
            findViewById<Button>(R.id.buttonSend).isVisible = true
        }
        // The list can take focus when there is no adapter yet or its filter leaves at least one
        // item; isCountryCodeListShown reads this flag.
        findViewById<RecyclerView>(R.id.rvCountryCodes)?.isFocusable = countryCodeAdapter == null || countryCodeAdapter!!.itemCount != 0
    }

    /**
     * The number is validated before the waiting check, so a rejected press never sets the flag.
     * For example, phone "12345" with code "1" shows the invalid message, while "5551234" with
     * "44" passes. The save switch state is passed along with the request.
     */
    private fun sendSMS() {
        val productID = product?.id ?: return
        val phone = findViewById<TextView>(R.id.tvPhone).text.toString()
        val countryCode = findViewById<TextView>(R.id.tvCountryCode).text.toString()
        if (!isValid(phone) || !isCountryCodeValid(countryCode)) {
            findViewById<TextView>(R.id.tvInvalid).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvInvalid).text = translation.translate(Translation.USER_AREA_10_DIGITS)
            return
        }

        if (waiting) {
            return
        }
        waiting = true

        findViewById<Button>(R.id.buttonSend).visibility = View.GONE
        findViewById<Button>(R.id.buttonResend).visibility = View.GONE
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.VISIBLE

        listener?.didRequestBuySMS(productID, countryCode, phone, findViewById<Switch>(R.id.saveSwitch).isChecked)
    }

    /**
     * Success shows Resend, Done and the info text, then focuses Done. Failure brings back the
     * button set that was active: Resend when Done is already showing (a resend failed), Send
     * otherwise. Either way the waiting flag is cleared, so another attempt is possible.
     */
    fun didSendSMS(success : Boolean) {
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.GONE
        if (success) {
            findViewById<Button>(R.id.buttonSend).visibility = View.GONE
            findViewById<Button>(R.id.buttonResend).visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonDone).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvDoneInfo).visibility = View.VISIBLE

            findViewById<Button>(R.id.buttonDone).requestFocus()
            waiting = false
        }
        else {
            if (findViewById<Button>(R.id.buttonDone).visibility == View.VISIBLE) {
                findViewById<Button>(R.id.buttonResend).visibility = View.VISIBLE
            }
            else {
                findViewById<Button>(R.id.buttonSend).visibility = View.VISIBLE
            }
            findViewById<Button>(R.id.buttonSend).requestFocus()
            Log.e("SMS", "Error sending message")
            findViewById<TextView>(R.id.tvInvalid).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvInvalid).text = translation.translate(Translation.USER_AREA_SMS_ERROR)
            waiting = false
        }
    }

    private fun isValid(phone : String) : Boolean {
        // TextUtils.isDigitsOnly returns true for an empty string, so the length range is what
        // rejects an empty phone.
        return TextUtils.isDigitsOnly(phone) && phone.length in PHONE_LENGTH_RANGE
    }

    private fun isCountryCodeValid(countryCode: String) : Boolean {
        // isNotEmpty is needed because isDigitsOnly alone accepts "".
        return TextUtils.isDigitsOnly(countryCode) && countryCode.isNotEmpty()
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
    }

    /**
     * Sets the layout direction and explicit D-pad targets from the translation's RTL flag. A view
     * that points to itself, such as tvPhone or pad0, keeps focus in place at that edge instead of
     * letting the default search move it.
     */
    fun setLayoutDirection() {
        if (translation.isRTL()) {
            this.layoutDirection = LAYOUT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvCountryCode).nextFocusLeftId = R.id.tvPhone
            findViewById<TextView>(R.id.tvPhone).nextFocusLeftId = R.id.tvPhone
            findViewById<LinearLayout>(R.id.saveContainer).nextFocusLeftId = R.id.saveContainer
            findViewById<LinearLayout>(R.id.saveContainer).nextFocusRightId = R.id.padClear

            findViewById<Button>(R.id.buttonSend).nextFocusLeftId = R.id.buttonSend
            findViewById<Button>(R.id.buttonSend).nextFocusRightId = R.id.pad0
            findViewById<Button>(R.id.buttonResend).nextFocusLeftId = R.id.buttonResend
            findViewById<Button>(R.id.buttonResend).nextFocusRightId = R.id.pad0
            findViewById<Button>(R.id.buttonDone).nextFocusLeftId = R.id.buttonDone
            findViewById<Button>(R.id.buttonDone).nextFocusRightId = R.id.pad0

            findViewById<ImageButton>(R.id.padClear).nextFocusLeftId = R.id.pad3
            findViewById<Button>(R.id.padBtn).nextFocusLeftId = R.id.pad9
            findViewById<Button>(R.id.pad4).nextFocusLeftId = R.id.tvCountryCode
            findViewById<Button>(R.id.pad0).nextFocusLeftId = R.id.tvCountryCode
            findViewById<Button>(R.id.pad0).nextFocusRightId = R.id.pad0
            findViewById<Button>(R.id.pad3).nextFocusRightId = R.id.padClear
            findViewById<Button>(R.id.pad6).nextFocusRightId = R.id.pad6
            findViewById<Button>(R.id.pad9).nextFocusRightId = R.id.padBtn
            findViewById<Button>(R.id.pad1).nextFocusLeftId = R.id.tvCountryCode
            findViewById<Button>(R.id.pad4).nextFocusLeftId = R.id.tvCountryCode
            findViewById<Button>(R.id.pad7).nextFocusLeftId = R.id.tvCountryCode

            findViewById<RecyclerView>(R.id.rvCountryCodes).nextFocusRightId = R.id.pad1
        } else {
            this.layoutDirection = LAYOUT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvPhone).nextFocusRightId = R.id.tvPhone
            findViewById<TextView>(R.id.tvCountryCode).nextFocusLeftId = R.id.padClear
            findViewById<LinearLayout>(R.id.saveContainer).nextFocusRightId = R.id.saveContainer
            findViewById<LinearLayout>(R.id.saveContainer).nextFocusLeftId = R.id.pad3

            findViewById<Button>(R.id.buttonSend).nextFocusRightId = R.id.buttonSend
            findViewById<Button>(R.id.buttonSend).nextFocusLeftId = R.id.pad0
            findViewById<Button>(R.id.buttonResend).nextFocusRightId = R.id.buttonResend
            findViewById<Button>(R.id.buttonResend).nextFocusLeftId = R.id.pad0
            findViewById<Button>(R.id.buttonDone).nextFocusRightId = R.id.buttonDone
            findViewById<Button>(R.id.buttonDone).nextFocusLeftId = R.id.pad0

            findViewById<ImageButton>(R.id.padClear).nextFocusLeftId = R.id.pad3
            findViewById<Button>(R.id.pad4).nextFocusLeftId = R.id.pad4
            findViewById<Button>(R.id.padBtn).nextFocusLeftId = R.id.pad9
            findViewById<Button>(R.id.pad0).nextFocusLeftId = R.id.pad0
            findViewById<Button>(R.id.pad1).nextFocusLeftId = R.id.pad1
            findViewById<Button>(R.id.pad4).nextFocusLeftId = R.id.pad4
            findViewById<Button>(R.id.pad7).nextFocusLeftId = R.id.pad7
            findViewById<Button>(R.id.pad0).nextFocusRightId = R.id.tvCountryCode
            findViewById<Button>(R.id.pad3).nextFocusRightId = R.id.padClear
            findViewById<Button>(R.id.pad6).nextFocusRightId = R.id.tvCountryCode
            findViewById<Button>(R.id.pad9).nextFocusRightId = R.id.padBtn

            findViewById<RecyclerView>(R.id.rvCountryCodes).nextFocusLeftId = R.id.padClear
        }

        // In both directions, pressing down from any key of the 7-8-9 row lands on pad0.
        findViewById<Button>(R.id.pad7).nextFocusDownId = R.id.pad0
        findViewById<Button>(R.id.pad8).nextFocusDownId = R.id.pad0
        findViewById<Button>(R.id.pad9).nextFocusDownId = R.id.pad0

    }

    /**
     * Does nothing without design info. Fonts are applied first, then text colours, then the
     * accent colour from the default button. A non-blank colour string that Color.parseColor
     * cannot read makes it throw, and nothing here catches that.
     */
    private fun applyDesign(designInfo: DesignInfo?,resourceBaseURL : String?, font : Font?) {
        if (designInfo == null) return

        val views = listOf(findViewById<TextView>(R.id.pad0),
            findViewById(R.id.pad1),
            findViewById(R.id.pad2),
            findViewById(R.id.pad3),
            findViewById(R.id.pad4),
            findViewById(R.id.pad5),
            findViewById(R.id.pad6),
            findViewById(R.id.pad7),
            findViewById(R.id.pad8),
            findViewById(R.id.pad9),
            findViewById(R.id.padBtn),
            findViewById(R.id.tvInvalid),
            findViewById(R.id.tvInstructions),
            findViewById(R.id.tvCountryCode),
            findViewById(R.id.tvPhone),
            findViewById(R.id.tvInvalid),
            findViewById(R.id.tvSavePhone),
            findViewById(R.id.tvDoneInfo),
            findViewById(R.id.tvTitle),
            findViewById(R.id.tvDescription),
            findViewById(R.id.tvDiscountLabel),
            findViewById(R.id.tvDiscount),
            findViewById(R.id.tvPrice),
            findViewById(R.id.tvBottomProductLabel),
            findViewById(R.id.buttonSend),
            findViewById(R.id.buttonResend),
            findViewById(R.id.buttonDone))



        RemoteFontManager.applyFont(views, this, designInfo.character?.fontFamily, font, resourceBaseURL)
        designInfo.character?.textColor?.takeIf { it.isNotBlank() }?.let { textColorString ->
            val textColor = Color.parseColor(textColorString)

            listOf(
                findViewById<TextView>(R.id.pad0),
                findViewById(R.id.pad1),
                findViewById(R.id.pad2),
                findViewById(R.id.pad3),
                findViewById(R.id.pad4),
                findViewById(R.id.pad5),
                findViewById(R.id.pad6),
                findViewById(R.id.pad7),
                findViewById(R.id.pad8),
                findViewById(R.id.pad9),
                findViewById(R.id.padBtn),
                findViewById(R.id.tvInvalid),
                findViewById(R.id.tvInstructions),
                findViewById(R.id.tvCountryCode),
                findViewById(R.id.tvPhone),
                findViewById(R.id.tvSavePhone),
                findViewById(R.id.tvDoneInfo),
                findViewById(R.id.buttonSend),
                findViewById(R.id.buttonResend),
                findViewById(R.id.buttonDone))
                .forEach { it.setTextColor(textColor) }
        }
        // This one accent colour drives the error text, button and pad gradients, separators,
        // switch thumb, progress tint and the focus stroke of the fields.
        designInfo.defaultButton?.backgroundColor?.takeIf { it.isNotBlank() }?.let { color ->
            val myBackgroundColor = Color.parseColor(color)
            findViewById<TextView>(R.id.tvInvalid).setTextColor(myBackgroundColor)

            val colorGradient = myBackgroundColor

            listOf(
                findViewById<Button>(R.id.buttonSend),
                findViewById<Button>(R.id.buttonResend),
                findViewById<Button>(R.id.buttonDone)
            )
                .forEach {
                    it.setGradient(colorGradient, true, Translation.isRTL(), context)
                }

            val numPadGradient = myBackgroundColor
            listOf(
                findViewById<Button>(R.id.pad0), findViewById<Button>(R.id.pad1),
                findViewById<Button>(R.id.pad2), findViewById<Button>(R.id.pad3),
                findViewById<Button>(R.id.pad4), findViewById(R.id.pad5),
                findViewById<Button>(R.id.pad6), findViewById<Button>(R.id.pad7),
                findViewById<Button>(R.id.pad8), findViewById<Button>(R.id.pad9),
                findViewById<Button>(R.id.padBtn), findViewById<ImageButton>(R.id.padClear))
                .forEach {
                    it.setGradient(numPadGradient, false, Translation.isRTL(), context, false, false, true)
                }
            val gradient = resources.getDrawable(R.drawable.vertical_gradient, null)
            // SRC_IN keeps the drawable's shape and alpha but replaces its colour with the accent.
            gradient.setColorFilter(numPadGradient, PorterDuff.Mode.SRC_IN)
            findViewById<LinearLayout>(R.id.llVerticalSeparator)?.background = gradient
            findViewById<LinearLayout>(R.id.llSeparatorStart)?.background = ColorDrawable(numPadGradient)
            findViewById<LinearLayout>(R.id.llSeparatorEnd)?.background = ColorDrawable(numPadGradient)

            // The unchecked state uses the switchOff colour resource and the checked state uses
            // the accent.
            val states = arrayOf(
                intArrayOf(-android.R.attr.state_checked), // unchecked
                intArrayOf(android.R.attr.state_checked)  // checked
            )

            val colors = intArrayOf(
                ContextCompat.getColor(context, R.color.switchOff), // Color when unchecked
                myBackgroundColor // Color when checked
            )

            val thumbColor = ColorStateList(states, colors)

// Apply the ColorStateList to the thumb tint of the Switch
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                findViewById<Switch>(R.id.saveSwitch).thumbTintList = thumbColor
            }

            findViewById<ProgressBar>(R.id.loadingIndicator).indeterminateTintList = ColorStateList.valueOf(myBackgroundColor)

            // Only the focused drawable gets the 1dp accent stroke. In a StateListDrawable the
            // first matching state wins, so selected or focused shows the stroke and the empty
            // state set is the fallback.
            val phoneFocusedGradient = resources.getDrawable(R.drawable.popup_field_focused, null) as GradientDrawable
            val phoneNormalGradient = resources.getDrawable(R.drawable.popup_field_normal, null)
            phoneFocusedGradient.setStroke(dpToPixel(1, context), myBackgroundColor)

            val stateListDrawable = StateListDrawable()
            // tvCountryCode's selected flag is set while the country list is open, so that field
            // keeps its stroke even without focus.
            stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), phoneFocusedGradient)
            stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), phoneFocusedGradient)
            stateListDrawable.addState(intArrayOf(), phoneNormalGradient)
            findViewById<TextView>(R.id.tvPhone).background = stateListDrawable


            val codeFocusedGradient = resources.getDrawable(R.drawable.popup_field_focused, null) as GradientDrawable
            val codeNormalGradient = resources.getDrawable(R.drawable.popup_field_normal, null)
            codeFocusedGradient.setStroke(dpToPixel(1, context), myBackgroundColor)

            val codeStateListDrawable = StateListDrawable()
            codeStateListDrawable.addState(intArrayOf(android.R.attr.state_selected), codeFocusedGradient)
            codeStateListDrawable.addState(intArrayOf(android.R.attr.state_focused), codeFocusedGradient)
            codeStateListDrawable.addState(intArrayOf(), codeNormalGradient)
            findViewById<TextView>(R.id.tvCountryCode).background = codeStateListDrawable

            // The save row has a transparent background until it is selected or focused.
            val focusedGradient = resources.getDrawable(R.drawable.popup_field_focused, null) as GradientDrawable
            val normalGradient = ColorDrawable(Color.TRANSPARENT)
            focusedGradient.setStroke(dpToPixel(1, context), myBackgroundColor)

            val saveStateListDrawable = StateListDrawable()
            saveStateListDrawable.addState(intArrayOf(android.R.attr.state_selected), focusedGradient)
            saveStateListDrawable.addState(intArrayOf(android.R.attr.state_focused), focusedGradient)
            saveStateListDrawable.addState(intArrayOf(), normalGradient)
            findViewById<LinearLayout>(R.id.saveContainer).background = saveStateListDrawable
        }
    }

    private fun setupTranslation() {
        // Fills labels, button texts and the two field hints from the translation.
        findViewById<TextView>(R.id.tvSavePhone).text = translation.translate(Translation.USER_AREA_SAVE_NUMBER)
        findViewById<TextView>(R.id.tvInstructions).text = translation.translate(Translation.USER_AREA_SCAN_OR_NUMBER)
        findViewById<TextView>(R.id.tvDoneInfo).text = translation.translate(Translation.USER_AREA_NOT_RECEIVED)
        findViewById<Button>(R.id.padBtn).text = translation.translate(Translation.USER_AREA_CLEAR)
        findViewById<Button>(R.id.buttonSend).text = translation.translate(Translation.USER_AREA_SEND_SMS)
        findViewById<Button>(R.id.buttonResend).text = translation.translate(Translation.USER_AREA_RESEND_SMS)
        findViewById<Button>(R.id.buttonDone).text = translation.translate(Translation.USER_AREA_EXIT)
        findViewById<TextView>(R.id.tvBottomProductLabel)?.text = translation.translate(Translation.USER_AREA_PRODUCT_BOTTOM)
        findViewById<TextView>(R.id.tvCountryCode).hint = translation.translate(Translation.USER_AREA_COUNTRY_CODE)
        findViewById<TextView>(R.id.tvPhone).hint = translation.translate(Translation.USER_AREA_PHONE_NUMBER)
    }

    private fun setupCountryCodes(countryList: List<Country>, designInfo: DesignInfo?, font: Font?, resourceBaseURL: String?) {

        // A tapped country's code goes through setupCountryCode with the same list. A null base
        // URL is passed as an empty string.
        countryCodeAdapter = CountryCodeAdapter(
            countryList,
            this,
            designInfo,
            font,
            resourceBaseURL ?: "",
            onClickListener = { country ->
                setupCountryCode(country.code, countryList)
            }
        )

        findViewById<RecyclerView>(R.id.rvCountryCodes)?.layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvCountryCodes)?.adapter = countryCodeAdapter
    }

    /**
     * Finds the first country whose countryCode, code or country equals the input and uses its
     * code. With an empty list the input is used as given; with a non-empty list and no match the
     * result is null and nothing changes.
     */
    private fun setupCountryCode(countryCode: String?, countryList: List<Country>) {
        val countryCodeText = countryList.firstOrNull {
            it.countryCode.equals(countryCode)
                    || it.code.equals(countryCode)
                    || it.country.equals(countryCode)
        }?.code
            ?: when {
                countryList.isEmpty() -> countryCode
                else -> null
            }

        // When a code is resolved, it closes the list, filters the adapter to that code and moves
        // focus to the phone field.
        if (!countryCodeText.isNullOrBlank()) {
            findViewById<TextView>(R.id.tvCountryCode).text = countryCodeText
            stopCountryCodeChoosing()
            filterCountryCodes(countryCodeText)
            findViewById<TextView>(R.id.tvPhone)?.requestFocus()
        }
    }

    /**
     * tvCountryCode's selected flag records whether choosing mode is on, and clicking the field
     * toggles it.
     */
    private fun switchCountryCodeChoosing() {
        if (findViewById<TextView>(R.id.tvCountryCode).isSelected) {
            stopCountryCodeChoosing()
        } else {
            startCountryCodeChoosing()
        }
    }

    private fun startCountryCodeChoosing() {
        findViewById<TextView>(R.id.tvCountryCode).isSelected = true
        findViewById<RecyclerView>(R.id.rvCountryCodes).isVisible = true
    }

    private fun stopCountryCodeChoosing() {
        findViewById<TextView>(R.id.tvCountryCode).isSelected = false
        findViewById<RecyclerView>(R.id.rvCountryCodes).isVisible = false
    }

    private fun isCountryCodeListShown() : Boolean {
        // A list that is visible but not focusable (the filter left no items) counts as hidden for
        // focus routing.
        return findViewById<RecyclerView>(R.id.rvCountryCodes)?.let {
            it.isVisible && it.isFocusable
        } ?: false
    }

    private fun filterCountryCodes(query: String) {
        countryCodeAdapter?.filter(query)
    }

    private fun refreshCountryCodes() {
        filterCountryCodes(findViewById<TextView>(R.id.tvCountryCode).text.toString())
    }

    /**
     * Deletes from the code while it is selected or the phone is empty, and refilters the list.
     * For example, code "44" not selected with phone "555" leaves phone "55"; with an empty phone,
     * "44" becomes "4".
     */
    private fun removeLastNumberChar() {
        val isCountryCodeTyping = findViewById<TextView>(R.id.tvCountryCode)?.isSelected == true || findViewById<TextView>(R.id.tvPhone).length() == 0
        if (isCountryCodeTyping) {
            removeLastCountryCodeChar()
            refreshCountryCodes()
        }
        else {
            if (findViewById<TextView>(R.id.tvPhone).text.isNullOrBlank().not())
                removeLastPhoneChar()
        }

        invalidateState()
    }

    private fun removeLastPhoneChar() {
        findViewById<TextView>(R.id.tvPhone).text =findViewById<TextView>(R.id.tvPhone).text.dropLast(1)
    }

    private fun removeLastCountryCodeChar() {
        findViewById<TextView>(R.id.tvCountryCode)?.let {
            it.text = findViewById<TextView>(R.id.tvCountryCode).text.dropLast(1)
        }
    }

    private fun clearPhone() {
        // After both fields are empty, the next digit goes to the country code again, following
        // addDigit's rule.
        findViewById<TextView>(R.id.tvCountryCode)?.text = ""
        findViewById<TextView>(R.id.tvPhone).text = ""

        invalidateState()
    }

    private fun setupListeners() {
        // Clicking the save row toggles the switch, since the row itself is the focus target.
        findViewById<LinearLayout>(R.id.saveContainer).setOnClickListener {
            findViewById<Switch>(R.id.saveSwitch).toggle()
        }
        findViewById<TextView>(R.id.tvPhone).setOnClickListener {
            // Clicking the phone field moves focus to the pad rather than editing text.
            findViewById<Button>(R.id.pad0).requestFocus()
        }
        findViewById<TextView>(R.id.tvCountryCode).setOnClickListener {
            switchCountryCodeChoosing()
        }

        // padClear removes one character, while padBtn clears both fields.
        findViewById<ImageButton>(R.id.padClear)
            .setOnClickListener {
                removeLastNumberChar()
            }

        findViewById<Button>(R.id.padBtn)
            .setOnClickListener {
                clearPhone()
            }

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
        findViewById<Button>(R.id.buttonSend)
            .setOnClickListener {
                sendSMS()
            }
        // Send and Resend share one path, so both go through the same validation and waiting
        // guard.
        findViewById<Button>(R.id.buttonResend)
            .setOnClickListener {
                sendSMS()
            }
        findViewById<Button>(R.id.buttonDone)
            .setOnClickListener {
                // Done always closes with fromButton set to false.
                listener?.closePersonalAreaView(this, false)
            }
    }

    /**
     * The invalid message text is set now but made INVISIBLE, which keeps its layout space. Image
     * paths are appended to the base URL. setupCountryCode runs last and moves focus to the phone
     * field when it resolves a code.
     */
    private fun setupInitialViewState(product: Product, environment: ITGEnvironment, phone: String?, countryCode: String?, countryList: List<Country>) {
        findViewById<TextView>(R.id.tvTitle).text = product.name
        findViewById<TextView>(R.id.tvDescription).text = product.description
        findViewById<TextView>(R.id.tvInvalid).text = translation.translate(Translation.USER_AREA_10_DIGITS)
        findViewById<TextView>(R.id.tvInvalid).visibility = View.INVISIBLE
        setupPriceValue(product)
        setupDiscountValue(product)

        if (product.image.isNullOrEmpty().not())
            Picasso.get().load(environment.resourceBaseURL + product.image).into(findViewById<ImageView>(R.id.ivProductImage))
        if (product.qrCodeImage.isNullOrBlank().not())
            Picasso.get().load(environment.resourceBaseURL + product.qrCodeImage).into(findViewById<ImageView>(R.id.qrCodeView))
        if (phone.isNullOrBlank().not())
            findViewById<TextView>(R.id.tvPhone).text = phone

        setupCountryCode(countryCode, countryList)
    }

    private fun setupPriceValue(product: Product) {
        // Only these exact spellings count as zero; they hide the price and the bottom label. A
        // value like "0.000" is treated as a price.
        if (product.price.isNullOrBlank() || product.price == "0" || product.price == "0.00" || product.price == "0.0") {
            findViewById<TextView>(R.id.tvPrice).text = null
            findViewById<TextView>(R.id.tvPrice).visibility = GONE
            findViewById<TextView>(R.id.tvBottomProductLabel).visibility = GONE
            return
        }

        // A missing code or one that is not ISO 4217 gives no currency, so the raw text below is
        // shown.
        val currency = runCatching { Currency.getInstance(product.currency) }.getOrNull()
        // A price that is not numeric, like a missing currency, makes the panel show the raw price
        // text with no discount applied.
        val priceValue = product.price.toDoubleOrNull()

        if (currency == null || priceValue == null) {
            findViewById<TextView>(R.id.tvPrice).text = product.price
            return
        }

        var price = priceValue
        // A percentage discount lowers the shown price. For example, 20.00 with a discount of 25
        // gives 20 × 0.75 = 15.0.
        if (product.discount > 0.0) {
            price *= (1 - product.discount / 100.0)
        }

        // Uses the default locale's currency format with at most 2 and at least 0 fraction digits.
        // So 15.0 in USD shows as "$15" in a US locale, and 19.999 rounds to "$20".
        val format = NumberFormat.getCurrencyInstance()
        format.maximumFractionDigits = 2
        format.minimumFractionDigits = 0
        format.currency = currency

        findViewById<TextView>(R.id.tvPrice).text = format.format(price)

    }

    private fun setupDiscountValue(product: Product) {
        if (product.discount > 0.0) {
            findViewById<LinearLayout>(R.id.llDiscount).isVisible = true
            // The PERCENT placeholder is filled with an empty string because the number is shown
            // in tvDiscount.
            findViewById<TextView>(R.id.tvDiscountLabel).text = translation.translate(Translation.USER_AREA_DISCOUNT, mapOf(TranslationKey.PERCENT to ""))
            // roundToInt rounds halves up, so 12.5 shows as "13%".
            findViewById<TextView>(R.id.tvDiscount).text = "${product.discount.roundToInt()}%"
        }
        else {
            findViewById<LinearLayout>(R.id.llDiscount).isVisible = false
        }
    }

    private fun isPersonalAreaPart(view: View): Boolean {
        // Walks up the parent chain and stops at a parent that is not a View. It matches any
        // ITGPersonalAreaView, not only this instance.
        return view is ITGPersonalAreaView
                || view.parent is ITGPersonalAreaView
                || (view.parent is View && isPersonalAreaPart(view.parent as View))
    }

    private fun isCountryCodeListPart(view: View): Boolean {
        // Matches the list itself or any descendant, such as a row inside it, by walking the
        // parents.
        return view.id == R.id.rvCountryCodes
                || (view.parent is View && (view.parent as View).id == R.id.rvCountryCodes)
                || (view.parent is View && isCountryCodeListPart(view.parent as View))
    }

    /**
     * Matches the phonePad container or any key nested in it.
     */
    private fun isPhonePadPart(view: View): Boolean {
        return view.id == R.id.phonePad
                || (view.parent is View && (view.parent as View).id == R.id.phonePad)
                || (view.parent is View && isPhonePadPart(view.parent as View))
    }

    private fun isSaveNumberPart(view: View): Boolean {
        // Matches the save row or its children, such as the switch.
        return view.id == R.id.saveContainer
                || (view.parent is View && (view.parent as View).id == R.id.saveContainer)
                || (view.parent is View && isSaveNumberPart(view.parent as View))
    }

    private fun isPhoneArea(view: View): Boolean {
        // Covers both input fields and anything nested inside them.
        return view.id == R.id.tvCountryCode
                || view.id == R.id.tvPhone
                || (view.parent is View && (view.parent as View).id == R.id.tvCountryCode)
                || (view.parent is View && (view.parent as View).id == R.id.tvPhone)
                || (view.parent is View && isPhoneArea(view.parent as View))
    }

    /**
     * didRequestBuySMS receives only values that passed isValid and isCountryCodeValid.
     */
    interface PersonalAreaViewListener {
        fun closePersonalAreaView(view: ITGPersonalAreaView, fromButton: Boolean)
        fun didRequestBuySMS(productID: String, countryCode : String, phone: String, save : Boolean)
    }

    private fun View.applyFieldBackground(
        strokeColor: Int,
        backgroundColor: Int? = null,
        strokeColorSelectedAndFocused: Int? = null,
    ) {
        val stateListDrawable = StateListDrawable()
        val selectedDrawable = createGradient(backgroundColor, strokeColor)
        val selectedFocusedDrawable = createGradient(backgroundColor, strokeColorSelectedAndFocused ?: strokeColor)
        val normalDrawable = createGradient(backgroundColor)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_selected, android.R.attr.state_focused), selectedFocusedDrawable)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), selectedDrawable)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), selectedDrawable)
        stateListDrawable.addState(StateSet.WILD_CARD, normalDrawable)
        background = stateListDrawable
    }

    /**
     * Builds a drawable with 4dp corners, plus an optional fill and an optional 1dp stroke.
     */
    private fun createGradient(backgroundColor: Int?, strokeColor: Int? = null): GradientDrawable {
        val drawable = GradientDrawable()

        if (backgroundColor != null)
            drawable.setColor(ColorStateList.valueOf(backgroundColor))

        drawable.cornerRadius = ITGOverlayView.convertDpToPixel(context, 4).toFloat()
        if (strokeColor != null)
            drawable.setStroke(ITGOverlayView.convertDpToPixel(context, 1), strokeColor)
        return drawable
    }
}
