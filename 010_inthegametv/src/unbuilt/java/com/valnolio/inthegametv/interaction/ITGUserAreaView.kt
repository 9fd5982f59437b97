/*
 * A popup view in which the viewer either scans a QR code built from the product URL or types a
 * 10-digit phone number on an on-screen keypad to have an SMS requested for a product. configure
 * fills the texts, builds the QR code, applies direction and design, and wires every keypad and
 * action button. The keypad edits tvPhone, and sendSMS validates that number, shows a progress
 * state and hands the request to the listener. The owner must then call didSendSMS to restore the
 * buttons and clear waiting. Every lookup goes through findViewById, so view_user_area must be
 * inflated before configure runs.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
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
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.Translation.Companion.USER_AREA_10_DIGITS
import com.valnolio.inthegametv.utils.Translation.Companion.USER_AREA_CLEAR
import com.valnolio.inthegametv.utils.Translation.Companion.USER_AREA_EXIT
import com.valnolio.inthegametv.utils.Translation.Companion.USER_AREA_FOOTER
import com.valnolio.inthegametv.utils.Translation.Companion.USER_AREA_NOT_RECEIVED
import com.valnolio.inthegametv.utils.Translation.Companion.USER_AREA_RESEND_SMS
import com.valnolio.inthegametv.utils.Translation.Companion.USER_AREA_SAVE_NUMBER
import com.valnolio.inthegametv.utils.Translation.Companion.USER_AREA_SCAN_OR_NUMBER
import com.valnolio.inthegametv.utils.Translation.Companion.USER_AREA_SEND_SMS
import com.valnolio.inthegametv.utils.Translation.Companion.USER_AREA_SMS_ERROR
import com.valnolio.inthegametv.utils.setGradient

@SuppressLint("ViewConstructor")
internal class ITGUserAreaView : LifecycleAwareLinearLayout, ITGFocusableView {

    /**
     * Receives the SMS request from sendSMS and the close request from the done button; it is the
     * view's only outlet to its owner.
     */
    internal var listener: UserAreaViewListener? = null
    /**
     * Built from the view's context; it supplies every label string and the RTL decision used by
     * setLayoutDirection.
     */
    internal var translation: Translation = Translation(context)
    /**
     * Set by configure; sendSMS returns at once while it is null, so no request can leave before
     * configure.
     */
    internal var product: Product? = null

    /**
     * Blocks duplicate requests: sendSMS sets it only after the number passes validation, and
     * didSendSMS clears it in both outcomes.
     */
    internal var waiting = false

    /**
     * Set when configure receives a non-blank phone; it picks buttonSend rather than pad0 as the
     * first focus, and clearing the number does not reset it.
     */
    internal var hasSavedPhone = false


    /**
     * Only this constructor inflates the layout; the attribute-set constructors call the empty
     * initAttrs instead, so loadLayout must be called before configure when they are used.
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

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }


    /**
     * attachToRoot is true, so the inflated children are added directly under this LinearLayout.
     */
    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_user_area, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {}


    /**
     * Direction and design run first, so any design color replaces the default yellow that
     * setLayoutDirection paints. Example: a product URL ending in
     * "?id=[[user.userBroadcasterForeignID]]" with foreignID "abc" encodes "?id=abc"; with a null
     * or blank foreignID the literal text null is inserted instead.
     */
    internal fun configure(product: Product, foreignID: String?, phone: String?, designInfo: DesignInfo?, environment: ITGEnvironment, font: Font?) {
        setLayoutDirection()
        applyDesign(designInfo, environment.resourceBaseURL, font)
        this.product = product
        findViewById<TextView>(R.id.tvTitle).text = product.name
        findViewById<TextView>(R.id.tvDescription).text = product.description
        findViewById<TextView>(R.id.tvInvalid).text = translation.translate(USER_AREA_10_DIGITS)
        findViewById<TextView>(R.id.tvInvalid).visibility = INVISIBLE
        // The QR code is built only for a non-blank URL; otherwise qrCodeView keeps whatever the
        // layout gives it. An encoding exception from generateQrCode is not caught here.
        if (!product.url.isNullOrBlank()) {
            val url = if (!foreignID.isNullOrBlank()) {
                // ignoreCase is false, so only the exact placeholder spelling is replaced, and
                // every occurrence of it.
                product.url!!.replace("[[user.userBroadcasterForeignID]]", foreignID, false)
            } else {
                product.url!!.replace("[[user.userBroadcasterForeignID]]", "null", false)
            }

            val bitmap = generateQrCode(url)
            findViewById<ImageView>(R.id.qrCodeView).setImageBitmap(bitmap)
        }
        // A prefilled number is not validated here; sendSMS checks it when the user sends.
        if (!phone.isNullOrBlank()) {
            findViewById<TextView>(R.id.tvPhone).text = phone
            hasSavedPhone = true
        }
        // The whole row toggles the switch, so a remote user can flip it by focusing and clicking
        // the row.
        findViewById<LinearLayout>(R.id.saveContainer).setOnClickListener {
            findViewById<Switch>(R.id.saveSwitch).toggle()
        }
        // Marking tvPhone selected keeps its highlighted background (see applyDesign) while focus
        // moves to the keypad; requestChildFocus clears it once focus leaves the field and keypad.
        findViewById<TextView>(R.id.tvPhone).setOnClickListener {
            findViewById<TextView>(R.id.tvPhone).isSelected = true
            findViewById<Button>(R.id.pad0).requestFocus()
        }
        // Removes one character. The blank check keeps dropLast away from empty text; dropLast(1)
        // on "5551" gives "555".
        findViewById<ImageButton>(R.id.padClear).setOnClickListener {
            if (!findViewById<TextView>(R.id.tvPhone).text.isNullOrBlank()) {
                findViewById<TextView>(R.id.tvPhone).text = findViewById<TextView>(R.id.tvPhone).text.dropLast(1)
            }
        }
        // Unlike padClear, padBtn (labelled with the clear translation) empties the whole number.
        findViewById<Button>(R.id.padBtn).setOnClickListener {
            findViewById<TextView>(R.id.tvPhone).text = ""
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
        // Send and resend share sendSMS, so both pass the same validation and waiting guard.
        findViewById<Button>(R.id.buttonSend).setOnClickListener { sendSMS() }
        findViewById<Button>(R.id.buttonResend).setOnClickListener { sendSMS() }
        // fromButton is passed as false here.
        findViewById<Button>(R.id.buttonDone).setOnClickListener { listener?.closeUserAreaView(this, false) }
        findViewById<TextView>(R.id.tvSavePhone).text = translation.translate(USER_AREA_SAVE_NUMBER)
        findViewById<TextView>(R.id.tvInstructions).text = translation.translate(USER_AREA_SCAN_OR_NUMBER)
        findViewById<TextView>(R.id.tvSendInfo).text = translation.translate(USER_AREA_FOOTER)
        findViewById<TextView>(R.id.tvDoneInfo).text = translation.translate(USER_AREA_NOT_RECEIVED)
        findViewById<Button>(R.id.padBtn).text = translation.translate(USER_AREA_CLEAR)
        findViewById<Button>(R.id.buttonSend).text = translation.translate(USER_AREA_SEND_SMS)
        findViewById<Button>(R.id.buttonResend).text = translation.translate(USER_AREA_RESEND_SMS)
        findViewById<Button>(R.id.buttonDone).text = translation.translate(USER_AREA_EXIT)
    }

    /**
     * Appends only while fewer than 10 characters are present, so the 11th press is ignored.
     * Example: "555123456" plus "7" reaches length 10 and moves focus to buttonSend. Any earlier
     * error message is hidden as soon as a digit is accepted.
     */
    fun addDigit(digit: String) {
        if (findViewById<TextView>(R.id.tvPhone).text.length < 10) {
            findViewById<TextView>(R.id.tvInvalid).visibility = INVISIBLE
            findViewById<TextView>(R.id.tvPhone).text = "${findViewById<TextView>(R.id.tvPhone).text}$digit"
            if (findViewById<TextView>(R.id.tvPhone).text.length == 10) {
                findViewById<Button>(R.id.buttonSend).requestFocus()
            }
        }
    }

    /**
     * Makes the same choice as initialFocusView, but on the keypad path it also marks tvPhone
     * selected, so the field looks active while pad0 holds focus.
     */
    fun startFocus() {
        if (hasSavedPhone) {
            findViewById<Button>(R.id.buttonSend).requestFocus()
        } else {
            findViewById<TextView>(R.id.tvPhone).isSelected = true
            findViewById<Button>(R.id.pad0).requestFocus()
        }
    }

    /**
     * ITGFocusableView hook; it delegates so both entry points pick the same view.
     */
    override fun getInitialFocusView(): View {
        return initialFocusView()
    }

    fun initialFocusView(): View {
        return if (hasSavedPhone) {
            findViewById(R.id.buttonSend)
        } else {
            findViewById(R.id.pad0)
        }
    }

    /**
     * Order matters: product check, then validation, then the waiting guard. An invalid number
     * therefore still shows the error even while a request is pending. The country code is sent as
     * an empty string.
     */
    fun sendSMS() {
        val productID = product?.id ?: return
        val phone = findViewById<TextView>(R.id.tvPhone).text.toString()
        if (!isValid(phone)) {
            findViewById<TextView>(R.id.tvInvalid).visibility = VISIBLE
            findViewById<TextView>(R.id.tvInvalid).text = translation.translate(USER_AREA_10_DIGITS)
            return
        }
        if (waiting) return
        waiting = true
        // Both send buttons are hidden while waiting, so no second request can be clicked; only
        // didSendSMS brings them back.
        findViewById<Button>(R.id.buttonSend).visibility = GONE
        findViewById<Button>(R.id.buttonResend).visibility = GONE
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = VISIBLE
        // The save flag is read from the switch at the moment of sending.
        listener?.didRequestBuySMS(productID, "", phone, findViewById<Switch>(R.id.saveSwitch).isChecked)
    }

    /**
     * Called by the owner once the request from didRequestBuySMS finishes. Success swaps to the
     * resend and done buttons and replaces the footer text with the not-received text; failure
     * restores the previous button and shows the SMS error in tvInvalid.
     */
    fun didSendSMS(success: Boolean) {
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = GONE
        if (success) {
            findViewById<Button>(R.id.buttonSend).visibility = GONE
            findViewById<Button>(R.id.buttonResend).visibility = VISIBLE
            findViewById<Button>(R.id.buttonDone).visibility = VISIBLE
            findViewById<TextView>(R.id.tvSendInfo).visibility = GONE
            findViewById<TextView>(R.id.tvDoneInfo).visibility = VISIBLE
            findViewById<Button>(R.id.buttonDone).requestFocus()
            waiting = false
        } else {
            // buttonDone becomes visible only after an earlier success, so this separates a failed
            // resend from a failed first send.
            if (findViewById<Button>(R.id.buttonDone).visibility == VISIBLE) {
                findViewById<Button>(R.id.buttonResend).visibility = VISIBLE
            } else {
                findViewById<Button>(R.id.buttonSend).visibility = VISIBLE
            }
            findViewById<Button>(R.id.buttonSend).requestFocus()
            Log.e("SMS", "Error sending message")
            findViewById<TextView>(R.id.tvInvalid).visibility = VISIBLE
            findViewById<TextView>(R.id.tvInvalid).text = translation.translate(USER_AREA_SMS_ERROR)
            waiting = false
        }
    }


    /**
     * isDigitsOnly is true for an empty string, so the length check rejects empty input;
     * "12345abcde" fails the digit test even though its length is 10.
     */
    private fun isValid(phone: String): Boolean {
        return TextUtils.isDigitsOnly(phone) && phone.length == 10
    }

    /**
     * Encodes with a one-module quiet zone into a 512x512 matrix, then copies it pixel by pixel
     * (262,144 setPixel calls) into an RGB_565 bitmap, which is enough for pure black and white.
     */
    internal fun generateQrCode(url: String): Bitmap {
        val hints = HashMap<EncodeHintType, Any>()
        hints[EncodeHintType.MARGIN] = 1
        val size = 512
        val writer = QRCodeWriter()
        val bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size, hints)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size) {
            for (y in 0 until size) {
                // bitMatrix[x, y] is the matrix get; a set bit is a dark module.
                bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bmp
    }


    /**
     * Implemented by the owner; didRequestBuySMS is expected to end with a call to didSendSMS.
     */
    interface UserAreaViewListener {
        fun closeUserAreaView(view: ITGUserAreaView, fromButton: Boolean)
        fun didRequestBuySMS(productID: String, countryCode: String, phone: String, save: Boolean)
    }

    /**
     * Clears tvPhone's selected look when focus lands anywhere other than the field, the phonePad
     * container, or a view one or two levels inside phonePad. That depth covers keypad buttons
     * nested in row layouts.
     */
    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        if (focused != findViewById<TextView>(R.id.tvPhone) && focused != findViewById<LinearLayout>(R.id.phonePad) && focused?.parent != findViewById<LinearLayout>(R.id.phonePad)
                && focused?.parent?.parent != findViewById<LinearLayout>(R.id.phonePad)) {
            findViewById<TextView>(R.id.tvPhone).isSelected = false
        }
    }

    /**
     * Sets explicit D-pad neighbours for both directions. A view pointing to itself makes that
     * edge a dead end, so the remote cannot drift out of the popup. In LTR the keypad's right
     * column (pad3, pad6, pad9, pad0) leads right to tvPhone and tvPhone leads left to pad3; RTL
     * mirrors this.
     */
    fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvPhone).nextFocusLeftId = R.id.tvPhone
            findViewById<LinearLayout>(R.id.saveContainer).nextFocusLeftId = R.id.saveContainer
            findViewById<TextView>(R.id.tvPhone).nextFocusRightId = R.id.padClear
            findViewById<LinearLayout>(R.id.saveContainer).nextFocusRightId = R.id.padClear
            findViewById<Button>(R.id.buttonSend).nextFocusLeftId = R.id.buttonSend
            findViewById<Button>(R.id.buttonSend).nextFocusRightId = R.id.pad0
            findViewById<Button>(R.id.buttonResend).nextFocusLeftId = R.id.buttonResend
            findViewById<Button>(R.id.buttonResend).nextFocusRightId = R.id.pad0
            findViewById<Button>(R.id.buttonDone).nextFocusLeftId = R.id.buttonDone
            findViewById<Button>(R.id.buttonDone).nextFocusRightId = R.id.pad0
            findViewById<ImageButton>(R.id.padClear).nextFocusLeftId = R.id.tvPhone
            findViewById<Button>(R.id.pad4).nextFocusLeftId = R.id.tvPhone
            findViewById<Button>(R.id.padBtn).nextFocusLeftId = R.id.tvPhone
            findViewById<Button>(R.id.pad0).nextFocusLeftId = R.id.tvPhone
            findViewById<Button>(R.id.pad0).nextFocusRightId = R.id.pad0
            findViewById<Button>(R.id.pad3).nextFocusRightId = R.id.pad3
            findViewById<Button>(R.id.pad6).nextFocusRightId = R.id.pad6
            findViewById<Button>(R.id.pad9).nextFocusRightId = R.id.pad9
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvPhone).nextFocusRightId = R.id.tvPhone
            findViewById<TextView>(R.id.tvPhone).nextFocusLeftId = R.id.pad3
            findViewById<LinearLayout>(R.id.saveContainer).nextFocusRightId = R.id.saveContainer
            findViewById<LinearLayout>(R.id.saveContainer).nextFocusLeftId = R.id.pad3
            findViewById<Button>(R.id.buttonSend).nextFocusRightId = R.id.buttonSend
            findViewById<Button>(R.id.buttonSend).nextFocusLeftId = R.id.pad0
            findViewById<Button>(R.id.buttonResend).nextFocusRightId = R.id.buttonResend
            findViewById<Button>(R.id.buttonResend).nextFocusLeftId = R.id.pad0
            findViewById<Button>(R.id.buttonDone).nextFocusRightId = R.id.buttonDone
            findViewById<Button>(R.id.buttonDone).nextFocusLeftId = R.id.pad0
            findViewById<ImageButton>(R.id.padClear).nextFocusLeftId = R.id.padClear
            findViewById<Button>(R.id.pad4).nextFocusLeftId = R.id.pad4
            findViewById<Button>(R.id.padBtn).nextFocusLeftId = R.id.padBtn
            findViewById<Button>(R.id.pad0).nextFocusLeftId = R.id.pad0
            findViewById<Button>(R.id.pad0).nextFocusRightId = R.id.tvPhone
            findViewById<Button>(R.id.pad3).nextFocusRightId = R.id.tvPhone
            findViewById<Button>(R.id.pad6).nextFocusRightId = R.id.tvPhone
            findViewById<Button>(R.id.pad9).nextFocusRightId = R.id.tvPhone
        }
        // Default color for the three action buttons; applyDesign may repaint them afterwards when
        // the design carries a button color.
        val yellow = context.resources.getColor(R.color.buttonYellow)
        val views = arrayOf<View>(findViewById(R.id.buttonSend), findViewById(R.id.buttonResend), findViewById(R.id.buttonDone))
        for (v in views) {
            v.setGradient(yellow, true, Translation.isRTL(), context)
        }

    }

    /**
     * A null designInfo leaves the layout's own look unchanged. Otherwise the font is applied
     * first, then the text color, then every accent that derives from the default button color.
     */
    private fun applyDesign(designInfo: DesignInfo?, resourceBaseURL: String?, font: Font?) {
        designInfo ?: return
        // Text views
        val views = listOf<TextView>(findViewById<Button>(R.id.pad0), findViewById<Button>(R.id.pad1), findViewById<Button>(R.id.pad2), findViewById<Button>(R.id.pad3), findViewById<Button>(R.id.pad4),
                findViewById<Button>(R.id.pad5), findViewById<Button>(R.id.pad6), findViewById<Button>(R.id.pad7), findViewById(R.id.pad8),
                findViewById<Button>(R.id.pad9),findViewById<Button>(R.id.padBtn), findViewById(R.id.tvInvalid), findViewById<TextView>(R.id.tvInstructions),
                findViewById(R.id.tvPhone), findViewById(R.id.tvInvalid), findViewById<TextView>(R.id.tvSavePhone), findViewById<TextView>(R.id.tvDoneInfo),findViewById<TextView>(R.id.tvTitle)
                ,findViewById<TextView>(R.id.tvDescription),findViewById<TextView>(R.id.tvSendInfo),findViewById<Button>(R.id.buttonSend),
                findViewById<Button>(R.id.buttonResend),findViewById<Button>(R.id.buttonDone))
        RemoteFontManager.applyFont(views, this, designInfo.character?.fontFamily, font, resourceBaseURL)

        if (!designInfo.character?.textColor.isNullOrBlank()) {
            // Color.parseColor accepts values such as "#FF8800" but throws
            // IllegalArgumentException for an unrecognized non-blank string, and nothing here
            // catches it.
            val textColor = Color.parseColor(designInfo.character?.textColor)
            views.forEach {
                it.setTextColor(textColor)
            }
        }

        if (!designInfo.defaultButton?.backgroundColor.isNullOrBlank()) {
            val bgColor = Color.parseColor(designInfo.defaultButton!!.backgroundColor)
            // Set after the text-color loop, so the error text uses the button color rather than
            // the character text color.
            findViewById<TextView>(R.id.tvInvalid).setTextColor(bgColor)

            val viewsYellow = arrayOf<View>(findViewById(R.id.buttonSend), findViewById(R.id.buttonResend), findViewById(R.id.buttonDone))
            for (v in viewsYellow) {
                v.setGradient(bgColor, true, Translation.isRTL(), context)
            }

            val viewsYellowRight = arrayOf(findViewById<Button>(R.id.pad0), findViewById<Button>(R.id.pad1), findViewById<Button>(R.id.pad2), findViewById<Button>(R.id.pad3),
                    findViewById<Button>(R.id.pad4), findViewById<Button>(R.id.pad5), findViewById<Button>(R.id.pad6), findViewById<Button>(R.id.pad7),
                    findViewById<Button>(R.id.pad8), findViewById<Button>(R.id.pad9), findViewById<Button>(R.id.padBtn), findViewById<ImageButton>(R.id.padClear))
            for (v in viewsYellowRight) {
                v.setGradient(bgColor, false, Translation.isRTL(), context, false, false, true)
            }

            // The popup border takes a 3dp stroke in the button color; the null check lets layouts
            // without this container pass.
            val drawable = resources.getDrawable(R.drawable.popup_background, null) as GradientDrawable
            drawable.setStroke(dpToPixel(3, context), bgColor)
            val containerView = findViewById<LinearLayout>(R.id.userAreaPopupMainContainer)
            if (containerView != null) {
                containerView.background = drawable
            }
            val separatorDrawable = resources.getDrawable(R.drawable.vertical_gradient, null)
            // SRC_IN keeps the separator gradient's alpha but replaces its color with the button
            // color.
            separatorDrawable.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN)
            val separatorView = findViewById<LinearLayout>(R.id.popupSeparator)
            if (separatorView != null) {
                separatorView.background = separatorDrawable
            }

            // ColorStateList uses the first matching state set, so index 0 (unchecked) maps to
            // switchOff and index 1 (checked) maps to the button color.
            val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
            val colors = intArrayOf(ContextCompat.getColor(context, R.color.switchOff), bgColor) // state unchecked, state checked
            val colorStateList = ColorStateList(states, colors)

            // setThumbTintList exists only from API 23, so older devices keep the default thumb.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                findViewById<Switch>(R.id.saveSwitch).thumbTintList = colorStateList
            }
            findViewById<ProgressBar>(R.id.loadingIndicator).indeterminateTintList = ColorStateList.valueOf(bgColor)


            // StateListDrawable picks the first matching entry. Focused or selected shows the 1dp
            // bordered drawable, and the empty state set matches anything, so it must be added
            // last as the fallback.
            val drawableFocus = resources.getDrawable(R.drawable.popup_field_focused, null) as GradientDrawable
            val drawableNormal = resources.getDrawable(R.drawable.popup_field_normal, null)
            drawableFocus.setStroke(dpToPixel(1, context), bgColor)
            val stateListDrawable = StateListDrawable()
            stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), drawableFocus)
            stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), drawableFocus)
            stateListDrawable.addState(intArrayOf(), drawableNormal)
            findViewById<TextView>(R.id.tvPhone).background = stateListDrawable

            // The same pattern as tvPhone, but the save row is transparent when idle and shows the
            // border only when focused or selected.
            val splitFocus = resources.getDrawable(R.drawable.popup_field_focused, null) as GradientDrawable
            val splitNormal = ColorDrawable(Color.TRANSPARENT)
            splitFocus.setStroke(dpToPixel(1, context), bgColor)
            val stateListSplit = StateListDrawable()
            stateListSplit.addState(intArrayOf(android.R.attr.state_focused), splitFocus)
            stateListSplit.addState(intArrayOf(android.R.attr.state_selected), splitFocus)
            stateListSplit.addState(intArrayOf(), splitNormal)
            findViewById<LinearLayout>(R.id.saveContainer).background = stateListSplit
        }
    }
}
