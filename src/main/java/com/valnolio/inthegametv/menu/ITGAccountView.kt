/*
 * Builds the account page of the sidebar, which has three parts: a form for editing the user's
 * name and email, a round avatar button that swaps the form for a three-column avatar grid, and a
 * list for choosing how long the bottom slip stays hidden. The constructor only inflates the
 * layout. configure must be called next, because it stores the session and design, fills the
 * fields, attaches the click and focus listeners, fetches the avatars and builds the hide options.
 * The form and the grid are shown one at a time, and the focus methods follow whichever of them is
 * visible. The name, email and avatar are saved through ITGServiceManager callbacks, and only a
 * response status of 1 updates the in-memory session user. The hide list reads the current choice
 * and the closing timestamp from ITGPreferences and reports new choices to the sidebar listener.
 */
package com.valnolio.inthegametv.menu

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.ITGPreferences
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.Advertising
import com.valnolio.inthegametv.network.Avatar
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.SessionInfo
import com.valnolio.inthegametv.utils.AdvertiseUtils
import com.valnolio.inthegametv.utils.DateUtils
import com.valnolio.inthegametv.utils.RemoteFontManager.applyFont
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.ValidationUtils
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient

internal class ITGAccountView : LifecycleAwareLinearLayout, ITGSidebarPage, AvatarAdapter.AvatarAdapterListener {
    /**
     * Set by configure. It receives the close option picked in the hide list and may stay null, in
     * which case picks are only shown locally.
     */
    private var itgSidebarListener: ITGSidebar.SidebarListener? = null
    /**
     * Its environment is assigned in configure before any request is made, so requests depend on
     * configure having run.
     */
    private val serviceManager = ITGServiceManager()
    /**
     * Created lazily the first time the grid opens, so it stays null until then.
     */
    private var adapter: AvatarAdapter? = null
    private val translation = Translation(context)
    /**
     * Null until configure runs, and every save or fetch returns early while it is null.
     */
    private var sessionInfo: SessionInfo? = null
    private var designInfo: DesignInfo? = null
    /**
     * Replaced as a whole when a non-empty avatar list arrives. saveAvatar resolves
     * selectedAvatarIndex against this list, not against the adapter's copy.
     */
    private var avatars: MutableList<Avatar> = mutableListOf()
    /**
     * Null means no avatar is waiting to be saved. It is set by didSelectview and cleared after a
     * successful save or when focus leaves the picture save button.
     */
    private var selectedAvatarIndex: Int? = null
    private var hideSlipOptionsAdapter: HideSlipOptionsAdapter? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Orientation captured once, at construction. isPortrait reports this snapshot even if the
     * device rotates later.
     */
    private var loadedPortrait = context.isPortrait()

    /**
     * Created on first use, which is when setupHideOptions reads the close option and timestamp.
     */
    private val itgPreferences: ITGPreferences by lazy { ITGPreferences(context) }

    /**
     * Initializers and init blocks run in declaration order, so this runs before
     * inputFieldFocusChangeListener is assigned. loadLayout must therefore only inflate and not
     * touch that field.
     */
    init {
        loadLayout()
    }

    internal fun loadLayout() {
        // Attaches the inflated views directly to this layout, which is why every later lookup
        // uses this.findViewById.
        LayoutInflater.from(context).inflate(R.layout.view_account, this, true)
    }

    internal fun configure(
        info: SessionInfo, designInfo: DesignInfo?, font: Font?, advertising: Advertising?,
        sidebarListener: ITGSidebar.SidebarListener?
    ) {
        // Must come before getAvatarList and the save calls, which use this manager.
        serviceManager.environment = info.environment
        this.sessionInfo = info
        this.itgSidebarListener = sidebarListener
        this.designInfo = designInfo
        // Direction, texts and design are applied before the fields are filled and the listeners
        // attached.
        setLayoutDirection()
        updateTranslations()
        applyDesign(designInfo, font, info.environment.resourceBaseURL)
        this.findViewById<FrameLayout>(R.id.flSponsorship)?.let {
            AdvertiseUtils.applyAdvertising(
                it,
                info,
                advertising
            )
        }

        val username = info.user?.name
        val email = info.user?.email
        val avatar = info.user?.thumbnail

        // Pre-fills the name only when it has visible characters and moves the cursor to the end
        // of the text, so typing appends to it.
        if (username.isNullOrBlank().not()) {
            this.findViewById<EditText>(R.id.etUsername).setText(username)
            this.findViewById<EditText>(R.id.etUsername)
                .setSelection(this.findViewById<EditText>(R.id.etUsername).length())
        }

        if (email.isNullOrBlank().not()) {
            this.findViewById<EditText>(R.id.etEmail).setText(email)
        }

        // A blank thumbnail path keeps whatever image the layout defines for the avatar button.
        if (!avatar.isNullOrBlank()) {
            loadAvatar(avatar)
        }

        this.findViewById<ImageButton>(R.id.avatarButton).setOnClickListener { showAvatarGrid() }
        this.findViewById<Button>(R.id.saveButton).setOnClickListener { save() }
        this.findViewById<Button>(R.id.pictureSaveButton).setOnClickListener { saveAvatar() }
        this.findViewById<EditText>(R.id.etUsername).onFocusChangeListener =
            inputFieldFocusChangeListener
        this.findViewById<EditText>(R.id.etEmail).onFocusChangeListener =
            inputFieldFocusChangeListener
        // Leaving the picture save button without saving drops the pending avatar selection
        this.findViewById<Button>(R.id.pictureSaveButton).setOnFocusChangeListener { v, hasFocus ->
            if (v == this.findViewById<Button>(R.id.pictureSaveButton) && !hasFocus) {
                // Clears the highlight from every attached grid cell so no cell still looks chosen
                // once the selection is dropped.
                if (selectedAvatarIndex != null) {
                    selectedAvatarIndex = null
                    val recyclerView = this.findViewById<RecyclerView>(R.id.recyclerView)
                    recyclerView.children.forEachIndexed { _, childView ->
                        childView.isSelected = false
                    }
                }
            }
        }
        // Runs asynchronously. The avatars may arrive before or after the grid is first opened,
        // and getAvatarList handles both cases.
        getAvatarList()
        setupHideOptions(designInfo, font, info.environment.resourceBaseURL)
        // Focus is requested 50 ms later on the main thread, not inside configure. The target is
        // whichever container is visible at that moment.
        Handler(Looper.getMainLooper()).postDelayed({
            takeFocus()
        }, 50)
    }

    /**
     * Callback from AvatarAdapter. Moving focus to the picture save button arms that button's
     * focus listener, so moving away again without pressing it cancels the choice.
     */
    override fun didSelectview(view: View?, index: Int) {
        view?.isSelected = true
        selectedAvatarIndex = index
        this.findViewById<Button>(R.id.pictureSaveButton).requestFocus()
    }

    /**
     * Shared by both input fields. Gaining focus hides the status line but keeps its space
     * (INVISIBLE), and losing focus closes the soft keyboard for that field's window.
     */
    private val inputFieldFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            this.findViewById<TextView>(R.id.tvError).visibility = View.INVISIBLE
        } else {
            val manager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.hideSoftInputFromWindow(v?.windowToken, 0)
        }
    }

    /**
     * Validation stops at the first failure, so an invalid name hides any email problem. If there
     * is no session or user, nothing happens.
     */
    fun save() {
        val sessionInfo = sessionInfo ?: return
        val user = sessionInfo.user ?: return
        if (validateUsername().not()) {
            showUsernameInvalid()
        } else if (validateEmail().not()) {
            showEmailInvalid()
        } else {
            val username = this.findViewById<EditText>(R.id.etUsername).text.toString()
            val email = this.findViewById<EditText>(R.id.etEmail).text.toString()
            serviceManager.updateUser(
                sessionInfo.broadcaster,
                sessionInfo.channelID,
                username,
                email,
                user
            ) { updateUserResponse, error ->
                if (updateUserResponse?.status == 1) {
                    showUserSaved()
                    this.sessionInfo?.user?.name = username
                    this.sessionInfo?.user?.email = email
                }
            }
        }
    }

    /**
     * The two heading labels are upper-cased after translation, and both save buttons share the
     * same SAVE text.
     */
    fun updateTranslations() {
        this.findViewById<TextView>(R.id.tvMy).text =
            translation.translate(Translation.SIDEMENU_MY).uppercase()
        this.findViewById<TextView>(R.id.tvTitle).text =
            translation.translate(Translation.SIDEMENU_ACCOUNT).uppercase()
        this.findViewById<EditText>(R.id.etUsername).hint =
            translation.translate(Translation.SIDEMENU_USERNAME)
        this.findViewById<EditText>(R.id.etEmail).hint =
            translation.translate(Translation.SIDEMENU_EMAIL)
        this.findViewById<Button>(R.id.saveButton).text =
            translation.translate(Translation.SIDEMENU_SAVE)
        this.findViewById<Button>(R.id.pictureSaveButton).text =
            translation.translate(Translation.SIDEMENU_SAVE)
        this.findViewById<TextView>(R.id.tvHideBottomSlipLabel).text =
            translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_TITLE)
    }

    override fun sidebarModule(): Module = Module.ACCOUNT

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    /**
     * The grid is hidden with GONE while the form shows, so checking the form's visibility decides
     * between the two.
     */
    override fun takeFocus() {
        if (this.findViewById<LinearLayout>(R.id.formContainer).visibility == View.VISIBLE) {
            this.findViewById<EditText>(R.id.etUsername).requestFocus()
        } else {
            this.findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
        }
    }

    /**
     * Without a user token an empty string is sent. A null or empty response keeps the previous
     * list.
     */
    private fun getAvatarList() {
        val sessionInfo = sessionInfo ?: return
        val token = sessionInfo.user?.token ?: ""
        serviceManager.getAvatars(
            token,
            sessionInfo.broadcaster,
            sessionInfo.channelID
        ) { avatarsResponse, error ->
            if (avatarsResponse.isNullOrEmpty().not()) {
                avatars = avatarsResponse?.toMutableList() ?: return@getAvatars
                // The adapter is refreshed right away only while the grid is on screen. Otherwise
                // the new list is picked up when showAvatarGrid first builds the adapter.
                if (this.findViewById<LinearLayout>(R.id.gridContainer).visibility == View.VISIBLE) {
                    adapter?.updateData(avatars)
                    this.findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
                }
            }
        }
    }

    /**
     * The adapter and the three-column grid manager are built once. Reopening the grid later
     * reuses them.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun showAvatarGrid() {
        if (adapter == null) {
            adapter =
                AvatarAdapter(
                    ArrayList(avatars),
                    designInfo,
                    sessionInfo?.environment?.resourceBaseURL ?: "",
                    this,
                    false
                )
            this.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                GridLayoutManager(context, 3)
            this.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            adapter?.notifyDataSetChanged()
        }
        // GONE removes the form from layout entirely, so the grid takes its place and the focus
        // methods switch to the grid.
        this.findViewById<LinearLayout>(R.id.formContainer).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.gridContainer).visibility = View.VISIBLE
        this.findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    /**
     * Returns silently when there is no session, no user, no pending selection, or when the index
     * is outside the current list (getOrNull).
     */
    private fun saveAvatar() {
        val sessionInfo = sessionInfo ?: return
        val user = sessionInfo.user ?: return

        val selectedAvatarIndex = selectedAvatarIndex ?: return
        val selectedAvataUrl = avatars.getOrNull(selectedAvatarIndex)?.thumbnail ?: return

        // The loading indicator is hidden again once the request completes, whatever its outcome.
        this.findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.VISIBLE
        serviceManager.updateAvatar(
            sessionInfo.broadcaster,
            sessionInfo.channelID,
            selectedAvataUrl,
            user
        ) { updateAvatarResponse, error ->
            if (updateAvatarResponse?.status == 1) {
                this.findViewById<TextView>(R.id.tvError).text = translation.translate(
                    Translation.SIDEMENU_INFO_SAVED
                )
                this.findViewById<TextView>(R.id.tvError).visibility = VISIBLE
                this.findViewById<TextView>(R.id.tvError)
                    .setTextColor(ContextCompat.getColor(context, android.R.color.white))
                this.findViewById<ProgressBar>(R.id.loadingIndicator).visibility = INVISIBLE
                this.selectedAvatarIndex = null
                this.findViewById<LinearLayout>(R.id.formContainer).visibility = View.VISIBLE
                this.findViewById<LinearLayout>(R.id.gridContainer).visibility = View.GONE
                this.findViewById<EditText>(R.id.etUsername).requestFocus()
                this.sessionInfo?.user?.thumbnail = selectedAvataUrl
                loadAvatar(selectedAvataUrl)
            } else {
                this.findViewById<ProgressBar>(R.id.loadingIndicator).visibility = INVISIBLE
            }
        }
    }

    /**
     * Joins the resource base and the path after removing one trailing slash from the base. For
     * example, base "base/" and path "/a.png" give "base//a.png" → "base/a.png". With no base, the
     * path is used as it is.
     */
    private fun loadAvatar(path: String) {
        val baseURL = sessionInfo?.environment?.resourceBaseURL ?: ""
        val url = "${baseURL.removeSuffix("/")}$path"
        Picasso.get()
            .load(url)
            .into(this.findViewById<ImageButton?>(R.id.avatarButton))
    }

    /**
     * The rules themselves live in ValidationUtils. This only reads the current field text.
     */
    private fun validateUsername(): Boolean {
        val username = this.findViewById<EditText>(R.id.etUsername).text.toString()
        return ValidationUtils.isValidUsername(username)
    }

    private fun validateEmail(): Boolean {
        val email = this.findViewById<EditText>(R.id.etEmail).text.toString()
        return ValidationUtils.isValidEmail(email)
    }

    private fun showUserSaved() {
        showStatus(
            this.findViewById<TextView>(R.id.tvError),
            translation.translate(Translation.SIDEMENU_INFO_SAVED),
            android.R.color.white
        )
    }

    private fun showUsernameInvalid() {
        showFieldInvalid(
            this.findViewById<TextView>(R.id.tvError),
            translation.translate(Translation.SIDEMENU_INVALID_USERNAME)
        )
    }

    private fun showEmailInvalid() {
        showFieldInvalid(
            this.findViewById<TextView>(R.id.tvError),
            translation.translate(Translation.SIDEMENU_INVALID_EMAIL)
        )
    }

    private fun showFieldInvalid(tvError: TextView, errorMsg: String) {
        showStatus(tvError, errorMsg, R.color.wrong)
    }

    /**
     * Shared by the success and error paths. The color is a resource id, resolved against the
     * label's context: white for saved, R.color.wrong for errors.
     */
    private fun showStatus(tvError: TextView, errorMsg: String, @ColorRes color: Int) {
        tvError.text = errorMsg
        tvError.visibility = View.VISIBLE
        tvError.setTextColor(ContextCompat.getColor(tvError.context, color))
    }

    /**
     * Fonts are always applied. Colors are applied only when the design supplies a non-blank
     * default button color string for Color.parseColor.
     */
    private fun applyDesign(designInfo: DesignInfo?, font: Font?, resourceBaseUrl: String?) {
        listOf(
            this.findViewById<TextView>(R.id.tvMy),
            this.findViewById<TextView>(R.id.tvTitle),
            this.findViewById<EditText>(R.id.etUsername),
            this.findViewById<EditText>(R.id.etEmail),
            this.findViewById<Button>(R.id.saveButton),
            this.findViewById<Button>(R.id.pictureSaveButton),
            this.findViewById<TextView>(R.id.tvError),
            this.findViewById<TextView>(R.id.tvHideBottomSlipLabel),
            this.findViewById<TextView>(R.id.tvHideBottomSlipValue),
            this.findViewById<TextView>(R.id.tvHideBottomSlipLeftValue)
        ).applyFont(
            this,
            designInfo?.character?.fontFamily,
            font,
            resourceBaseUrl
        )

        val buttonColor = designInfo?.defaultButton?.backgroundColor
        if (buttonColor.isNullOrBlank() == false) {
            val parsedColor = Color.parseColor(buttonColor)
            this.findViewById<TextView>(R.id.tvMy).setTextColor(parsedColor)
            this.findViewById<LinearLayout>(R.id.separator)?.background = ColorDrawable(parsedColor)
            listOf<View>(
                this.findViewById(R.id.saveButton),
                this.findViewById(R.id.pictureSaveButton)
            ).forEach {
                it.setGradient(parsedColor, true, Translation.isRTL(), context)
            }

            val circleDrawableFocused =
                resources.getDrawable(
                    R.drawable.item_circle_focused,
                    null
                ) as LayerDrawable
            // The focused circle's first layer gets a 1 dp stroke in the button color. The normal
            // circle stays as loaded.
            val circleDrawableNormal =
                resources.getDrawable(R.drawable.item_circle_background, null)
            (circleDrawableFocused.getDrawable(0) as? GradientDrawable)?.setStroke(
                dpToPixel(1, context),
                parsedColor
            )
            // A StateListDrawable uses the first state that matches, so focused or selected both
            // show the outlined circle. The empty state set matches anything and must stay last as
            // the fallback.
            val avatarButtonBackground = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    circleDrawableFocused
                )
                addState(
                    intArrayOf(android.R.attr.state_selected),
                    circleDrawableFocused
                )
                addState(
                    intArrayOf(),
                    circleDrawableNormal
                )
            }
            this.findViewById<ImageButton>(R.id.avatarButton).background = avatarButtonBackground
        }
    }

    /**
     * Uses the same visibility rule as takeFocus, but returns the view instead of requesting
     * focus.
     */
    override fun viewToInitialFocus(): View? {
        return if (this.findViewById<LinearLayout>(R.id.formContainer).visibility == View.VISIBLE) {
            this.findViewById<EditText>(R.id.etUsername)
        } else {
            this.findViewById<RecyclerView>(R.id.recyclerView)
        }
    }

    /**
     * Sets both the layout direction and the text direction of the two input fields, so entered
     * text lines up with the translated labels.
     */
    fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<EditText>(R.id.etUsername).textDirection =
                View.TEXT_DIRECTION_RTL
            findViewById<EditText>(R.id.etEmail).textDirection =
                View.TEXT_DIRECTION_RTL
        } else {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            findViewById<EditText>(R.id.etUsername).textDirection =
                View.TEXT_DIRECTION_LTR
            findViewById<EditText>(R.id.etEmail).textDirection = View.TEXT_DIRECTION_LTR
        }
    }

    /**
     * Offers four choices: hide for eight hours, hide for a week, hide forever, or show. Picking
     * one notifies the sidebar listener, shows its title, collapses the list and lets the adapter
     * mark the new choice.
     */
    private fun setupHideOptions(designInfo: DesignInfo?, font: Font?, resourceBaseUrl: String) {
        val hideOptions = listOf(
            HideOption(
                translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_EIGHT_HOURS),
                CloseOption.EIGHT_HOURS
            ),
            HideOption(
                translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_ONE_WEEK),
                CloseOption.WEEK
            ),
            HideOption(
                translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_FOREVER),
                CloseOption.FOREVER
            ),
            HideOption(
                translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_SHOW),
                CloseOption.OPEN
            )
        )

        hideSlipOptionsAdapter =
            HideSlipOptionsAdapter(
                hideOptions,
                this,
                designInfo,
                font,
                resourceBaseUrl
            ) { hideOption ->
                itgSidebarListener?.didSelectCloseOption(hideOption.closeOption)
                showHideOptionValue(hideOption)
                // The list is open whenever an item can be picked, so this call toggles it closed
                // and refreshes the remaining-hours text.
                switchHideList(this.findViewById<LinearLayout>(R.id.ll_hide_bottom_slip))
                hideSlipOptionsAdapter?.refresh(hideOption)
            }

        this.findViewById<RecyclerView>(R.id.rvHideBottomList)?.adapter = hideSlipOptionsAdapter
        this.findViewById<RecyclerView>(R.id.rvHideBottomList)?.layoutManager =
            LinearLayoutManager(context)
        this.findViewById<LinearLayout>(R.id.ll_hide_bottom_slip)
            ?.setOnClickListener { switchHideList(it) }
        // Runs before refreshHideOption so the remaining-hours line and the current value label
        // both reflect stored preferences when the page opens.
        refreshClosedUntil()
        refreshHideOption(hideOptions)
    }

    /**
     * If the stored close option matches none of the four choices, the value label keeps its
     * layout text.
     */
    private fun refreshHideOption(hideOptions: List<HideOption>) {
        val currentCloseOption = itgPreferences.getCloseOption()
        hideOptions.firstOrNull { it.closeOption == currentCloseOption }?.let {
            showHideOptionValue(it)
        }
    }

    /**
     * The row's selected flag records whether the list is open. It is read before being flipped,
     * so isListOpened describes the state before this call.
     */
    private fun switchHideList(v: View?) {
        if (v != null) {
            val isListOpened = v.isSelected
            v.isSelected = isListOpened.not()

            this.findViewById<RecyclerView>(R.id.rvHideBottomList)?.visibility =
                if (isListOpened) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

            if (isListOpened.not()) {
                this.findViewById<TextView>(R.id.tvHideBottomSlipLeftValue)?.visibility = View.GONE
                // Scrolling is posted so it runs after the newly visible list is laid out.
                // Int.MAX_VALUE scrolls as far down as the content allows.
                this.findViewById<NestedScrollView>(R.id.nsvScroller)?.post {
                    this.findViewById<NestedScrollView>(R.id.nsvScroller)
                        ?.smoothScrollTo(0, Int.MAX_VALUE)
                }
            } else {
                refreshClosedUntil()
            }

            // Gives focus back to the row so remote navigation continues from where the list was
            // toggled.
            if (isTV(context)) {
                v.requestFocus()
            }
        }
    }

    private fun showHideOptionValue(hideOption: HideOption) {
        this.findViewById<TextView>(R.id.tvHideBottomSlipValue)?.text = hideOption.title
    }

    /**
     * A stored timestamp above 0 is treated as the moment the slip reopens. The difference from
     * the current time in milliseconds is converted by DateUtils.millisToHours and inserted as the
     * HOURS value of the translated text. Zero or less hides the line.
     */
    private fun refreshClosedUntil() {
        val closedUntil = itgPreferences.getClosedTimestamp()
        Log.d(
            this@ITGAccountView::class.java.simpleName,
            "refreshClosedUntil closedUntil $closedUntil"
        )
        if (closedUntil > 0) {
            this.findViewById<TextView>(R.id.tvHideBottomSlipLeftValue)?.visibility = View.VISIBLE
            val untilText = translation.translate(
                Translation.SIDEMENU_BOTTOM_SLIP_X_HOURS_LEFT, mapOf(
                    TranslationKey.HOURS to DateUtils.millisToHours(
                        closedUntil - System.currentTimeMillis()
                    ).toString()
                )
            )
            this.findViewById<TextView>(R.id.tvHideBottomSlipLeftValue)?.text = untilText
        } else {
            this.findViewById<TextView>(R.id.tvHideBottomSlipLeftValue)?.visibility = View.GONE
        }
    }

    /**
     * Pairs a translated label with the close option it stands for. The option is what gets
     * reported to the listener and matched against the stored preference.
     */
    data class HideOption(val title: String, val closeOption: CloseOption)
}
