/*
 * Shows a panel where the viewer gets a product link by scanning a QR code or by typing a 10-digit
 * phone number on an on-screen keypad and asking for an SMS. configure fills in the texts, draws
 * the QR code, wires the keypad and buttons, and applies layout direction and design colours. The
 * number lives only in the tvPhone text, which addDigit, the two clear buttons and sendSMS all
 * read or edit. sendSMS validates the number, sets waiting, shows a spinner and passes the request
 * to the listener, and the listener must answer through didSendSMS, which swaps the buttons and
 * clears waiting. requestChildFocus keeps the phone field highlighted only while focus stays on
 * the field or keypad.
 */
package com.valnolio.inthegametv.interaction

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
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
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.setGradient

class ITGUserAreaView : LifecycleAwareLinearLayout, ITGFocusableView {
    /**
     * Receives the close and SMS requests. While it is null, button presses only change this
     * view's own state.
     */
    internal var listener : UserAreaViewListener? = null
    internal var translation = Translation(context)
    /**
     * Set by configure. sendSMS returns without doing anything while it is null.
     */
    internal var product : Product? = null
    /**
     * True from the moment sendSMS hands a request to the listener until didSendSMS reports the
     * result. While true, further Send or Resend presses are ignored.
     */
    internal var waiting = false
    /**
     * Set only when configure received a non-blank phone. It decides whether initial focus lands
     * on the Send button or on the first keypad key, and nothing here resets it to false.
     */
    internal var hasSavedPhone = false

    interface UserAreaViewListener {
        /**
         * fromButton is false when this view's own Done button triggers the close.
         */
        fun closeUserAreaView(view : ITGUserAreaView, fromButton : Boolean)
        /**
         * countryCode is always an empty string when called from sendSMS.
         */
        fun didRequestBuySMS(productID : String, countryCode : String, phone : String, save : Boolean)
    }

    /**
     * The only constructor that inflates the layout. The attribute-based constructors call
     * initAttrs, which is empty, so every findViewById below depends on loadLayout having run.
     */
    constructor(context: Context?) : super(context) {
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initAttrs(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttrs(attrs)
    }

    internal fun loadLayout() {
        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.view_user_area, this, true);
    }

    private fun initAttrs(attrs : AttributeSet?) {

    }

    /**
     * Direction and design are applied first, and applyDesign returns early when designInfo is
     * null. Every call sets the click listeners again, replacing the earlier ones, and hides the
     * invalid-number message.
     */
    internal fun configure(
        product: Product,
        foreignID: String?,
        phone: String?,
        designInfo: DesignInfo?,
        environment: ITGEnvironment,
        font: Font?
    ) {
        setLayoutDirection()
        applyDesign(designInfo, environment.resourceBaseURL, font)
        this.product = product
        findViewById<TextView>(R.id.tvTitle).text = product.name
        findViewById<TextView>(R.id.tvDescription).text = product.description
        findViewById<TextView>(R.id.tvInvalid).text = translation.translate(Translation.USER_AREA_10_DIGITS)
        findViewById<TextView>(R.id.tvInvalid).visibility = View.INVISIBLE


        // Configure QR code
        val productUrl = product.url
        // Replaces the user placeholder in the product URL. For example,
        // "…?u=[[user.userBroadcasterForeignID]]" with foreignID "abc" becomes "…?u=abc". With no
        // foreignID, the literal text "null" is inserted instead. If the URL is blank, the QR view
        // keeps whatever image the layout gives it.
        if (!productUrl.isNullOrBlank()) {
            val urlWithUser = if (!foreignID.isNullOrBlank()) {
                productUrl.replace("[[user.userBroadcasterForeignID]]", foreignID)
            } else {
                productUrl.replace("[[user.userBroadcasterForeignID]]", "null")
            }
            val bitmap = generateQrCode(urlWithUser)
            findViewById<ImageView>(R.id.qrCodeView).setImageBitmap(bitmap);
        }

        // Prefills a stored number. When phone is blank, the field keeps its layout text and
        // hasSavedPhone stays false.
        if (!phone.isNullOrBlank()) {
            findViewById<TextView>(R.id.tvPhone).text = phone
            hasSavedPhone = true
        }

        // A click anywhere on the row toggles the switch, so a remote can change it by focusing
        // the row.
        findViewById<LinearLayout>(R.id.saveContainer).setOnClickListener {
            findViewById<Switch>(R.id.saveSwitch).toggle()
        }

        // Marking the field selected keeps its highlighted border (see applyDesign) while focus
        // moves to the keypad, where the digits are actually entered.
        findViewById<TextView>(R.id.tvPhone).setOnClickListener {
            findViewById<TextView>(R.id.tvPhone).isSelected = true
            findViewById<Button>(R.id.pad0).requestFocus()
        }

        // Deletes the last character. Does nothing when the field is empty or blank.
        findViewById<ImageButton>(R.id.padClear).setOnClickListener {
            val phone = findViewById<TextView>(R.id.tvPhone).text
            if (!(phone.isNullOrBlank())) {
                findViewById<TextView>(R.id.tvPhone).text = findViewById<TextView>(R.id.tvPhone).text.dropLast(1)
            }
        }

        // Clears the whole number at once.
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


        // Send and Resend share sendSMS, so the waiting guard also stops a double request made
        // through both buttons.
        findViewById<Button>(R.id.buttonSend).setOnClickListener {
            sendSMS()
        }

        findViewById<Button>(R.id.buttonResend).setOnClickListener {
            sendSMS()
        }

        // Closing through Done passes fromButton = false to the listener.
        findViewById<Button>(R.id.buttonDone).setOnClickListener {
            listener?.closeUserAreaView(this, false)
        }

        // All labels come from translation, so their language follows the same source as the RTL
        // decision in setLayoutDirection.
        findViewById<TextView>(R.id.tvSavePhone).text = translation.translate(Translation.USER_AREA_SAVE_NUMBER)
        findViewById<TextView>(R.id.tvInstructions).text = translation.translate(Translation.USER_AREA_SCAN_OR_NUMBER)
        findViewById<TextView>(R.id.tvSendInfo).text = translation.translate(Translation.USER_AREA_FOOTER)
        findViewById<TextView>(R.id.tvDoneInfo).text = translation.translate(Translation.USER_AREA_NOT_RECEIVED)
        findViewById<Button>(R.id.padBtn).text = translation.translate(Translation.USER_AREA_CLEAR)
        findViewById<Button>(R.id.buttonSend).text = translation.translate(Translation.USER_AREA_SEND_SMS)
        findViewById<Button>(R.id.buttonResend).text = translation.translate(Translation.USER_AREA_RESEND_SMS)
        findViewById<Button>(R.id.buttonDone).text = translation.translate(Translation.USER_AREA_EXIT)
    }

    /**
     * Appends only while the number has fewer than 10 characters, so an 11th press is ignored.
     * Each accepted digit hides the error message. When the length reaches exactly 10, focus jumps
     * to Send. Example: "123456789" plus "0" gives "1234567890", and Send gets focus.
     */
    fun addDigit(digit: String) {
        if (findViewById<TextView>(R.id.tvPhone).text.length < 10) {
            findViewById<TextView>(R.id.tvInvalid).visibility = INVISIBLE
            findViewById<TextView>(R.id.tvPhone).text = findViewById<TextView>(R.id.tvPhone).text.toString() + digit

            if (findViewById<TextView>(R.id.tvPhone).text.length == 10) {
                findViewById<Button>(R.id.buttonSend).requestFocus()
            }
        }
    }


    /**
     * Makes the same choice as getInitialFocusView, but also requests the focus. Without a saved
     * phone, it also marks the field selected so its border stays highlighted.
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
     * Returns the view that should first receive focus without moving focus. This is Send when a
     * saved number exists, otherwise the "0" key.
     */
    override fun getInitialFocusView(): View {
        if (hasSavedPhone) {
            return findViewById<Button>(R.id.buttonSend)
        } else {
            return findViewById<Button>(R.id.pad0)
        }
    }

    /**
     * The checks run in a fixed order: missing product, then validity, then the waiting guard. An
     * invalid number therefore shows the error even while a request is pending. Only a valid,
     * non-pending request hides both send buttons and shows the spinner before calling the
     * listener.
     */
    fun sendSMS() {
        val productID = product?.id ?: return
        val phone = findViewById<TextView>(R.id.tvPhone).text.toString()

        if (!isValid(phone)) {
            findViewById<TextView>(R.id.tvInvalid).visibility = VISIBLE
            findViewById<TextView>(R.id.tvInvalid).text = translation.translate(Translation.USER_AREA_10_DIGITS)
            return
        }

        if (waiting) {
            return
        }
        // waiting is set before the listener call. If the listener answered synchronously through
        // didSendSMS, that answer clears the flag afterwards instead of being overwritten.
        waiting = true
        findViewById<Button>(R.id.buttonSend).visibility = GONE
        findViewById<Button>(R.id.buttonResend).visibility = GONE
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = VISIBLE

        // The save flag is read from the switch at send time, not at configure time.
        listener?.didRequestBuySMS(productID, "", phone, findViewById<Switch>(R.id.saveSwitch).isChecked)
    }

    /**
     * Called by the listener's owner with the result of a request. Both branches hide the spinner
     * and clear waiting. On success, Resend and Done replace Send, the footer text changes to the
     * not-received hint, and Done gets focus.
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
            // A visible Done button means an earlier request succeeded, so Resend is restored in
            // that case. Otherwise Send is restored.
            if (findViewById<Button>(R.id.buttonDone).visibility == VISIBLE) {
                findViewById<Button>(R.id.buttonResend).visibility = VISIBLE
            } else {
                findViewById<Button>(R.id.buttonSend).visibility = VISIBLE
            }
            findViewById<Button>(R.id.buttonSend).requestFocus()
            Log.e("SMS", "Error sending message")
            // The error text reuses the same view as the invalid-number message, replacing its
            // text.
            findViewById<TextView>(R.id.tvInvalid).visibility = VISIBLE
            findViewById<TextView>(R.id.tvInvalid).text = translation.translate(Translation.USER_AREA_SMS_ERROR)
            waiting = false
        }
    }

    private fun isValid(phone: String): Boolean {
        // The number must be exactly 10 characters, all digits. For example, "12345 6789" fails
        // the digit check and "123456789" fails the length check.
        return TextUtils.isDigitsOnly(phone) && phone.length == 10
    }

    /**
     * The QR code is encoded at 512×512 with a one-module quiet zone, so ZXing scales the matrix
     * to the full size. It is then copied pixel by pixel into an RGB_565 bitmap, black for set
     * modules and white otherwise. An encoding failure from ZXing propagates to configure.
     */
    internal fun generateQrCode(url: String): Bitmap {
        val hintMap = HashMap<EncodeHintType, Any>()
        hintMap.put(EncodeHintType.MARGIN, 0x01)
        val codeWriter = QRCodeWriter()
        val byteMatrix = codeWriter.encode(url, BarcodeFormat.QR_CODE, 512, 512, hintMap)
        val width = 512
        val height = 512
        val bmp = Bitmap.createBitmap(width, height,
            Bitmap.Config.RGB_565)
        for (i in 0 until width) {
            for (j in 0 until height) {
                // byteMatrix is indexed as [x, y], matching setPixel(i, j) with i as the column.
                bmp.setPixel(i, j, if (byteMatrix[i, j]) Color.BLACK else Color.WHITE)
            }
        }
        return bmp
    }

    /**
     * After normal focus handling, the phone field's selected highlight is cleared unless the
     * newly focused view is the field, the phonePad itself, or a child or grandchild of phonePad.
     * For example, moving from a digit key inside a row of the pad keeps the highlight, while
     * moving to Send clears it.
     */
    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        if ((focused != findViewById<TextView>(R.id.tvPhone)) &&
            (focused != findViewById<LinearLayout>(R.id.phonePad)) &&
            (focused?.parent != findViewById<LinearLayout>(R.id.phonePad)) &&
            (focused?.parent?.parent != findViewById<LinearLayout>(R.id.phonePad))) {
            findViewById<TextView>(R.id.tvPhone).isSelected = false
        }
    }

    /**
     * Sets the direction from translation. Left and right focus is pointed back at the same view
     * at the outer edges, so the remote cannot move focus out of the panel sideways. The keypad's
     * outer column is linked to the phone field and save row. The RTL branch mirrors the LTR one.
     */
    fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = LAYOUT_DIRECTION_RTL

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
        }
        else {
            layoutDirection = LAYOUT_DIRECTION_LTR

            // In LTR, the field and save row are the rightmost column. Left from them goes to the
            // "3" key, and right from the "0", "3", "6" and "9" keys goes back to the field.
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

        // Action buttons first get the default yellow. Because configure calls applyDesign after
        // this, a design background colour overwrites it.
        val customColor = context.resources.getColor(R.color.buttonYellow)
        for (v in listOf(
            findViewById<Button>(R.id.buttonSend),
            findViewById<Button>(R.id.buttonResend),
            findViewById<Button>(R.id.buttonDone)
        )) {
            // Here the RTL flag comes from Translation's own isRTL rather than from the
            // translation instance used above.
            v.setGradient(customColor, true, Translation.isRTL(), context)
        }
    }

    /**
     * Does nothing when designInfo is null, leaving the layout's defaults. Fonts are loaded
     * remotely with this view as the LifecycleOwner. Colour strings go through Color.parseColor,
     * which throws on a string it cannot parse.
     */
    private fun applyDesign(
        designInfo: DesignInfo?,
        resourceBaseURL: String?,
        font: Font?
    ) {
        if (designInfo == null) {
            return
        }
        val views = listOf<TextView>(
            findViewById<TextView>(R.id.pad0),
            findViewById<TextView>(R.id.pad1),
            findViewById<TextView>(R.id.pad2),
            findViewById<TextView>(R.id.pad3),
            findViewById<TextView>(R.id.pad4),
            findViewById<TextView>(R.id.pad5),
            findViewById<TextView>(R.id.pad6),
            findViewById<TextView>(R.id.pad7),
            findViewById<TextView>(R.id.pad8),
            findViewById<TextView>(R.id.pad9),
            findViewById<TextView>(R.id.padBtn),
            findViewById<TextView>(R.id.tvInvalid),
            findViewById<TextView>(R.id.tvInstructions),
            findViewById<TextView>(R.id.tvPhone),
            findViewById<TextView>(R.id.tvInvalid),
            findViewById<TextView>(R.id.tvSavePhone),
            findViewById<TextView>(R.id.tvDoneInfo),
            findViewById<TextView>(R.id.tvTitle),
            findViewById<TextView>(R.id.tvDescription),
            findViewById<TextView>(R.id.tvSendInfo),
            findViewById<TextView>(R.id.buttonSend),
            findViewById<TextView>(R.id.buttonResend),
            findViewById<TextView>(R.id.buttonDone)
        )

        val fontFamily = designInfo.character?.fontFamily
        // The font family comes from the design, and font and resourceBaseURL tell
        // RemoteFontManager where to fetch it.
        RemoteFontManager.applyFont(views, this as LifecycleOwner, fontFamily, font, resourceBaseURL)

        designInfo.character?.textColor?.let { textColor ->
            if (textColor.isNotBlank()) {
                // The text colour applies to every view in the list, buttons and keys included.
                val color = Color.parseColor(textColor)
                for (it in views) {
                    it.setTextColor(color)
                }
            }
        }

        designInfo.defaultButton?.backgroundColor?.let { backgroundColor ->
            if (backgroundColor.isNotBlank()) {
                // The button colour also becomes the error text colour, overriding the text colour
                // set just above.
                val color = Color.parseColor(backgroundColor)

                // Text colors
                findViewById<TextView>(R.id.tvInvalid).setTextColor(color)

                // Button backgrounds
                for (v in listOf(
                    findViewById<Button>(R.id.buttonSend),
                    findViewById<Button>(R.id.buttonResend),
                    findViewById<Button>(R.id.buttonDone)
                )) {
                    // The action buttons and the keypad call setGradient with different flags.
                    // Only the keypad passes disabledInFocusMode = true.
                    v.setGradient(color, true, Translation.isRTL(), context)
                }

                for (v in listOf(
                    findViewById<Button>(R.id.pad0),
                    findViewById<Button>(R.id.pad1),
                    findViewById<Button>(R.id.pad2),
                    findViewById<Button>(R.id.pad3),
                    findViewById<Button>(R.id.pad4),
                    findViewById<Button>(R.id.pad5),
                    findViewById<Button>(R.id.pad6),
                    findViewById<Button>(R.id.pad7),
                    findViewById<Button>(R.id.pad8),
                    findViewById<Button>(R.id.pad9),
                    findViewById<Button>(R.id.padBtn),
                    findViewById<ImageButton>(R.id.padClear)
                )) {
                    v.setGradient(color, false, Translation.isRTL(), context, disabledInFocusMode = true)
                }

                //   - popupBackground
                val shape = resources.getDrawable(R.drawable.popup_background, null) as GradientDrawable
                // The popup border is a 3 dp stroke in the design colour over the popup_background
                // shape.
                shape.setStroke(3.dpToPixel(context), color)
                findViewById<LinearLayout>(R.id.userAreaPopupMainContainer)?.background = shape

                //   - popupSeparator
                val gd = resources.getDrawable(R.drawable.vertical_gradient, null)
                // SRC_IN recolours the separator drawable to the design colour while keeping its
                // own alpha, so its gradient shape is preserved.
                gd.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                findViewById<LinearLayout>(R.id.popupSeparator)?.background = gd

                //   - switchOn
                val states = arrayOf(
                    intArrayOf(-android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_checked)
                )
                val colors = intArrayOf(
                    ContextCompat.getColor(context, R.color.switchOff),
                    color
                )
                // A ColorStateList uses the first state set that matches. Unchecked gives
                // switchOff and checked gives the design colour.
                val colorStateList = ColorStateList(states, colors)
                // thumbTintList is only set from API 23 (M) onward. Older devices keep the default
                // thumb.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    findViewById<Switch>(R.id.saveSwitch).thumbTintList = colorStateList
                }

                //   - progress bar colors
                findViewById<ProgressBar>(R.id.loadingIndicator).indeterminateTintList = ColorStateList.valueOf(color)

                //   - phone field (tvPhone)
                val borderDrawableFocused = resources.getDrawable(R.drawable.popup_field_focused, null) as GradientDrawable
                val borderDrawableUnfocused = resources.getDrawable(R.drawable.popup_field_normal, null)
                // Only the focused drawable gets the coloured 1 dp stroke. The normal field
                // drawable is used as loaded.
                borderDrawableFocused.setStroke(1.dpToPixel(context), color)
                // A StateListDrawable picks the first matching entry, and an empty state array
                // matches everything, so it must stay last. Focused or selected both show the
                // coloured border, which keeps the field highlighted while focus is on the keypad.
                val stateListDrawable = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), borderDrawableFocused)
                    addState(intArrayOf(android.R.attr.state_selected), borderDrawableFocused)
                    addState(intArrayOf(), borderDrawableUnfocused)
                }

                findViewById<TextView>(R.id.tvPhone).background = stateListDrawable

                //   - "Save this number" field
                val saveNumberDrawableFocused = resources.getDrawable(R.drawable.popup_field_focused, null) as GradientDrawable
                // The save row has no border unless it is focused or selected.
                val saveNumberDrawableUnfocused = ColorDrawable(Color.TRANSPARENT)
                saveNumberDrawableFocused.setStroke(1.dpToPixel(context), color)
                val saveNumberStateListDrawable = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), saveNumberDrawableFocused)
                    addState(intArrayOf(android.R.attr.state_selected), saveNumberDrawableFocused)
                    addState(intArrayOf(), saveNumberDrawableUnfocused)
                }

                findViewById<LinearLayout>(R.id.saveContainer).background = saveNumberStateListDrawable
            }
        }
    }
}
