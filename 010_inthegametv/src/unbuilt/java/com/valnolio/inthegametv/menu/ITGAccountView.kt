/*
 * Builds the account page of the sidebar from the view_account layout. The page has a name and
 * email form, an avatar picker grid and a list of choices for how long the bottom slip stays
 * hidden. configure must run once the view is inflated: it stores the session, sets layout
 * direction, texts, fonts and colors, fills the form, wires the buttons and requests the avatar
 * list. The form and the grid take turns on screen: showAvatarGrid swaps the form for the grid,
 * and a successful saveAvatar swaps them back. Server replies update the views and the in-memory
 * sessionInfo user, and hide choices go to the sidebar listener.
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
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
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
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.ValidationUtils
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.setGradient

/**
 * Account page of the sidebar.
 * It shows user information, and sponsorship ad.
 */
class ITGAccountView : LifecycleAwareLinearLayout, ITGSidebarPage, AvatarAdapter.AvatarAdapterListener {

    /**
     * Set in configure. It receives the close option picked in the hide list, and stays null until
     * configure runs.
     */
    private var itgSidebarListener: ITGSidebar.SidebarListener? = null

    /**
     * save, saveAvatar and getAvatarList return early while sessionInfo is null. So no request
     * leaves before configure has set this manager's environment from the session.
     */
    private val serviceManager = ITGServiceManager()
    /**
     * Created on the first showAvatarGrid call. getAvatarList only pushes newer data into it when
     * it already exists and the grid is showing.
     */
    private var adapter: AvatarAdapter? = null
    private val translation = Translation(context)
    private var sessionInfo: SessionInfo? = null
    private var designInfo: DesignInfo? = null
    /**
     * The last non-empty list from the server, empty until getAvatarList gets a reply.
     * selectedAvatarIndex is a position in this list.
     */
    private var avatars: List<Avatar> = listOf()
    /**
     * Null when no cell is picked. It is cleared when the picture save button loses focus and
     * after a successful avatar save.
     */
    private var selectedAvatarIndex: Int? = null
    private var hideSlipOptionsAdapter: HideSlipOptionsAdapter? = null
    /**
     * Orientation captured at construction. isPortrait keeps reporting this value even if the
     * device rotates later.
     */
    private var loadedPortrait: Boolean = false
    /**
     * Lazy, so preferences are only opened when the hide options first read the stored choice or
     * timestamp.
     */
    private val itgPreferences: ITGPreferences by lazy {
        ITGPreferences(context)
    }

    /**
     * Shared by both text fields. When a field loses focus, the soft keyboard is hidden using that
     * field's window token.
     */
    private val inputFieldFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
        if (!hasFocus) {
            // Safe cast, so a missing service gives null and the keyboard is simply left alone.
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(v?.windowToken, 0)
        } else {
            //Hides the status message while a field is focused
            findViewById<TextView>(R.id.tvError).visibility = View.INVISIBLE
        }
    }

    /**
     * Every constructor records the orientation and then inflates the layout, so all child views
     * exist before configure looks them up.
     */
    constructor(context: Context?) : super(context) {
        loadedPortrait = this.context.isPortrait()
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = this.context.isPortrait()
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        loadedPortrait = this.context.isPortrait()
        loadLayout()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        loadedPortrait = this.context.isPortrait()
        loadLayout()
    }

    /**
     * Inflates view_account with this view as parent. Every findViewById in the class depends on
     * these children.
     */
    internal fun loadLayout() {
        inflate(context, R.layout.view_account, this)
    }

    /**
     * Order matters here. The environment is set first so later requests use it, and direction and
     * translations come before applyDesign styles the same views. Name, email and avatar are
     * filled only when non-blank; otherwise the fields keep their hints and the button keeps its
     * image.
     */
    internal fun configure(
        info: SessionInfo,
        designInfo: DesignInfo?,
        font: Font?,
        advertising: Advertising?,
        sidebarListener: ITGSidebar.SidebarListener?
    ) {
        serviceManager.setEnvironment(info.environment)
        this.sessionInfo = info
        this.itgSidebarListener = sidebarListener
        this.designInfo = designInfo
        setLayoutDirection()
        updateTranslations()
        applyDesign(
            designInfo = designInfo,
            font = font,
            resourceBaseUrl = info.environment.resourceBaseURL
        )
        // Advertising is applied only when the layout has the sponsorship frame.
        val sponsorship = findViewById<FrameLayout>(R.id.flSponsorship)
        sponsorship?.let {
            AdvertiseUtils.applyAdvertising(sponsorship, info, advertising)
        }

        val name = info.user?.name
        val email = info.user?.email
        val avatar = info.user?.thumbnail
        if (!name.isNullOrBlank()) {
            findViewById<EditText>(R.id.etUsername).setText(name)
            // Puts the cursor after the last character. For "abcd" the selection goes to position
            // 4, so typing appends.
            findViewById<EditText>(R.id.etUsername).setSelection(findViewById<EditText>(R.id.etUsername).length())
        }
        if (!email.isNullOrBlank()) {
            findViewById<EditText>(R.id.etEmail).setText(email)
        }
        if (!avatar.isNullOrBlank()) {
            loadAvatar(avatar)
        }

        findViewById<ImageButton>(R.id.avatarButton).setOnClickListener {
            showAvatarGrid()
        }
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            save()
        }
        findViewById<Button>(R.id.pictureSaveButton).setOnClickListener {
            saveAvatar()
        }

        findViewById<EditText>(R.id.etUsername).onFocusChangeListener =
            inputFieldFocusChangeListener
        findViewById<EditText>(R.id.etEmail).onFocusChangeListener = inputFieldFocusChangeListener
        // When the picture save button loses focus, the pending avatar choice is dropped and every
        // grid cell is deselected. Since didSelectview moves focus to this button, leaving it
        // without pressing cancels the choice.
        findViewById<Button>(R.id.pictureSaveButton).onFocusChangeListener =
            OnFocusChangeListener { v, hasFocus ->
                if (v == findViewById<Button>(R.id.pictureSaveButton) && !hasFocus) {
                    if (selectedAvatarIndex != null) {
                        this.selectedAvatarIndex = null
                        val rv = findViewById<RecyclerView>(R.id.recyclerView)
                        rv.children.forEach { avatarView -> avatarView.isSelected = false }
                    }
                }
            }

        // Requested up front so the list is ready, or arrives into an open grid, when the user
        // taps the avatar button.
        getAvatarList()

        // Builds the hide list and shows the stored choice and remaining time from preferences.
        setupHideOptions(designInfo, font, info.environment.resourceBaseURL)

        //Moves the focus into the page after a short delay.
        Handler(Looper.getMainLooper()).postDelayed({
            takeFocus()
        }, 50)
    }

    /**
     * Returns silently without a session or user. The username is checked first and then the
     * email, so only the first failure's message shows. On a reply with status 1 the saved message
     * appears and both values are copied into sessionInfo's user. Any other status, or an error,
     * shows nothing and leaves the fields as typed.
     */
    fun save() {
        val userInfo = sessionInfo ?: return
        val user = userInfo.user ?: return
        if (!validateUsername()) {
            showUsernameInvalid()
        } else if (!validateEmail()) {
            showEmailInvalid()
        } else {
            val username = findViewById<EditText>(R.id.etUsername).text.toString()
            val email = findViewById<EditText>(R.id.etEmail).text.toString()
            serviceManager.updateUser(
                userInfo.broadcaster,
                userInfo.channelID,
                username, email, user
            )
            { status, error ->
                if (status?.status == 1) {
                    showUserSaved()
                    this.sessionInfo?.user?.name = username
                    this.sessionInfo?.user?.email = email
                }
            }
        }
    }

    /**
     * Called by AvatarAdapter when a cell is picked. It marks that view, stores its index and
     * moves focus to the picture save button so a remote user can confirm at once. Cells picked
     * earlier are not deselected here.
     */
    override fun didSelectview(view: View?, index: Int) {
        view?.isSelected = true
        this.selectedAvatarIndex = index
        findViewById<Button>(R.id.pictureSaveButton).requestFocus()
    }

    /**
     * Labels come from Translation, with the two headings uppercased. Both save buttons get the
     * same label.
     */
    fun updateTranslations() {
        findViewById<TextView>(R.id.tvMy).text =
            translation.translate(Translation.SIDEMENU_MY).uppercase()

        findViewById<TextView>(R.id.tvTitle).text =
            translation.translate(Translation.SIDEMENU_ACCOUNT).uppercase()

        findViewById<EditText>(R.id.etUsername).hint =
            translation.translate(Translation.SIDEMENU_USERNAME)
        findViewById<EditText>(R.id.etEmail).hint =
            translation.translate(Translation.SIDEMENU_EMAIL)

        findViewById<Button>(R.id.saveButton).text =
            translation.translate(Translation.SIDEMENU_SAVE)
        findViewById<Button>(R.id.pictureSaveButton).text =
            translation.translate(Translation.SIDEMENU_SAVE)
        findViewById<TextView>(R.id.tvHideBottomSlipLabel).setText(
            translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_TITLE)
        )
    }

    /**
     * Same choice as takeFocus: the name field while the form shows, otherwise the avatar grid.
     */
    override fun viewToInitialFocus(): View? {
        val formContainer = findViewById<LinearLayout>(R.id.formContainer)
        return if (formContainer.isVisible) {
            findViewById<EditText>(R.id.etUsername)
        } else {
            findViewById(R.id.recyclerView)
        }
    }

    override fun sidebarModule(): Module = Module.ACCOUNT

    /**
     * Returns the orientation from construction, not the current one.
     */
    override fun isPortrait(): Boolean = this.loadedPortrait

    override fun takeFocus() {
        val formContainer = findViewById<LinearLayout>(R.id.formContainer)
        if (formContainer.isVisible) {
            findViewById<EditText>(R.id.etUsername).requestFocus()
        } else {
            findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
        }
    }

    /**
     * A missing user or token sends an empty string as the token. A null or empty reply is
     * ignored, keeping the previous avatars, and the error argument is dropped. If the grid is
     * open, the adapter gets the new list and the grid takes focus. Otherwise the list waits until
     * showAvatarGrid builds the adapter from it.
     */
    private fun getAvatarList() {
        val userInfo = sessionInfo ?: return
        val token = userInfo.user?.token.orEmpty()
        serviceManager.getAvatars(token, userInfo.broadcaster, userInfo.channelID) { avatars, _ ->
            if (!avatars.isNullOrEmpty()) {
                this.avatars = avatars
                val gridView = findViewById<LinearLayout>(R.id.gridContainer)
                if (gridView.isVisible) {
                    adapter?.updateData(this.avatars)
                    findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
                }
            }
        }
    }

    /**
     * The adapter is built only on the first call, from a copy of the avatars known at that
     * moment. Later lists reach it only through updateData in getAvatarList. Every call hides the
     * form and shows and focuses the grid.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun showAvatarGrid() {
        if (adapter == null) {
            adapter = AvatarAdapter(
                ArrayList(this.avatars),
                this.designInfo,
                sessionInfo?.environment?.resourceBaseURL.orEmpty(),
                this,
                false
            )
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(
                context,
                3
            ) // 3 columns
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            adapter?.notifyDataSetChanged()
        }
        findViewById<LinearLayout>(R.id.formContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.gridContainer).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    /**
     * Needs a session, a user, a picked index and an avatar with a thumbnail at that index;
     * otherwise nothing happens. getOrNull guards a stale index, for example index 5 against a
     * list of 3 gives null.
     */
    private fun saveAvatar() {
        val userInfo = sessionInfo ?: return
        val user = userInfo.user ?: return
        val index = selectedAvatarIndex ?: return
        val avatar = avatars.getOrNull(index)?.thumbnail ?: return
        // The loading indicator is cleared when the request completes.
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.VISIBLE
        serviceManager.updateAvatar(
            userInfo.broadcaster, userInfo.channelID,
            avatar, user
        ) { status, error ->
            findViewById<ProgressBar>(R.id.loadingIndicator).visibility = INVISIBLE
            // On failure the grid stays open and the choice is kept for another try. On success
            // the message shows in white, the choice is cleared, the form returns with focus on
            // the name field, and the session thumbnail and button image are updated.
            if (status?.status == 1) {
                findViewById<TextView>(R.id.tvError).text =
                    translation.translate(Translation.SIDEMENU_INFO_SAVED)
                findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvError).setTextColor(
                    ContextCompat.getColor(
                        context,
                        android.R.color.white
                    )
                )
                findViewById<ProgressBar>(R.id.loadingIndicator).visibility = INVISIBLE
                selectedAvatarIndex = null
                findViewById<LinearLayout>(R.id.formContainer).visibility = VISIBLE
                findViewById<LinearLayout>(R.id.gridContainer).visibility = GONE
                findViewById<EditText>(R.id.etUsername).requestFocus()
                sessionInfo?.user?.thumbnail = avatar
                loadAvatar(avatar)
            }
        }
    }

    /**
     * Drops one trailing slash from the base and appends the path. Base "res/" with path "/a.png"
     * gives "res/a.png". Without a base, the path alone is loaded into the avatar button.
     */
    private fun loadAvatar(path: String) {
        val url = sessionInfo?.environment?.resourceBaseURL.orEmpty().removeSuffix("/") + path
        Picasso.get().load(url).into(findViewById<ImageView>(R.id.avatarButton))
    }

    /**
     * The actual rules live in ValidationUtils; this only feeds it the current field text.
     */
    private fun validateUsername(): Boolean =
        ValidationUtils.isValidUsername(findViewById<EditText>(R.id.etUsername).text.toString())

    private fun validateEmail(): Boolean =
        ValidationUtils.isValidEmail(findViewById<EditText>(R.id.etEmail).text.toString())

    /**
     * tvError also carries success messages; white tells them apart from the wrong-colored errors.
     */
    private fun showUserSaved() {
        val errorView = findViewById<TextView>(R.id.tvError)
        this.showStatus(
            errorView,
            translation.translate(Translation.SIDEMENU_INFO_SAVED),
            android.R.color.white
        )
    }

    private fun showUsernameInvalid() {
        val errorView = findViewById<TextView>(R.id.tvError)
        this.showFieldInvalid(
            errorView,
            translation.translate(Translation.SIDEMENU_INVALID_USERNAME)
        )
    }

    private fun showEmailInvalid() {
        val errorView = findViewById<TextView>(R.id.tvError)
        this.showFieldInvalid(
            errorView,
            translation.translate(Translation.SIDEMENU_INVALID_EMAIL)
        )
    }

    /**
     * Errors use the wrong color resource on the same status line.
     */
    private fun showFieldInvalid(errorView: TextView, errorMsg: String) {
        showStatus(errorView, errorMsg, R.color.wrong)
    }

    /**
     * color is a resource id, resolved to a color through the view's context before setting it.
     */
    private fun showStatus(tvError: TextView, errorMsg: String, @ColorRes color: Int) {
        tvError.text = errorMsg
        tvError.visibility = View.VISIBLE
        tvError.setTextColor(ContextCompat.getColor(tvError.context, color))
    }

    /**
     * Fonts go to all listed text views whatever the design says. The color work below runs only
     * when defaultButton has a non-blank background color. A string Color.parseColor cannot read
     * throws IllegalArgumentException.
     */
    private fun applyDesign(
        designInfo: DesignInfo?,
        font: Font?,
        resourceBaseUrl: String?
    ) {
        RemoteFontManager.applyFont(
            views = listOf(
                findViewById<TextView>(R.id.tvMy),
                findViewById<TextView>(R.id.tvTitle),
                findViewById<EditText>(R.id.etUsername),
                findViewById<EditText>(R.id.etEmail),
                findViewById<Button>(R.id.saveButton),
                findViewById<Button>(R.id.pictureSaveButton),
                findViewById<TextView>(R.id.tvError),
                findViewById<TextView>(R.id.tvHideBottomSlipLabel),
                findViewById<TextView>(R.id.tvHideBottomSlipValue),
                findViewById<TextView>(R.id.tvHideBottomSlipLeftValue)
            ),
            context = this,
            fontFamily = designInfo?.character?.fontFamily,
            font = font,
            fontBaseUrl = resourceBaseUrl,
            isHint = false
        )

        if (!designInfo?.defaultButton?.backgroundColor.isNullOrBlank()) {
            val color = Color.parseColor(designInfo?.defaultButton?.backgroundColor)
            findViewById<TextView>(R.id.tvMy).setTextColor(color)

            val separatorView = findViewById<LinearLayout>(R.id.separator)
            separatorView?.         background = ColorDrawable(color)

            val buttons = listOf(
                findViewById<Button>(R.id.saveButton),
                findViewById<Button>(R.id.pictureSaveButton)
            )
            buttons.forEach {
                it.setGradient(
                    color = color,
                    solid = true,
                    isRTL = Translation.isRTL(),
                    context = context
                )
            }
            // The first layer of the focus ring gets a 1dp stroke in the design color.
            // StateListDrawable uses the first matching state, so focused or selected shows the
            // ring. The empty state matches everything, so it must stay last.
            val focusDrawable = resources.getDrawable(
                R.drawable.item_circle_focused, null
            ) as LayerDrawable
            val normalDrawable =
                resources.getDrawable(R.drawable.item_circle_background, null)
            val gradientDrawable1 = focusDrawable.getDrawable(0) as? GradientDrawable
            gradientDrawable1?.setStroke(1.dpToPixel(context), color)
            val stateListDrawable = StateListDrawable()
            stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), focusDrawable)
            stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), focusDrawable)
            stateListDrawable.addState(intArrayOf(), normalDrawable) // Default state

            // Set the StateListDrawable as the background of the ImageView
            findViewById<ImageButton>(R.id.avatarButton).background = stateListDrawable
        }
    }

    /**
     * Sets both the page direction and the text direction of the two fields from the current
     * translation language.
     */
    fun setLayoutDirection() {
        if (translation.isRTL()) {
            this.layoutDirection = LAYOUT_DIRECTION_RTL
            findViewById<EditText>(R.id.etUsername).textDirection = TEXT_DIRECTION_RTL
            findViewById<EditText>(R.id.etEmail).textDirection = TEXT_DIRECTION_RTL
        } else {
            this.layoutDirection = LAYOUT_DIRECTION_LTR
            findViewById<EditText>(R.id.etUsername).textDirection = TEXT_DIRECTION_LTR
            findViewById<EditText>(R.id.etEmail).textDirection = TEXT_DIRECTION_LTR
        }
    }

    /**
     * Four fixed choices in this order: eight hours, one week, forever, show again. Picking one
     * tells the sidebar listener, writes its title into the value text, closes the list and marks
     * the choice in the adapter.
     */
    private fun setupHideOptions(
        designInfo: DesignInfo?,
        font: Font?,
        resourceBaseUrl: String?
    ) {
        val hideOptions = listOf(
            HideOption(
                title = translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_EIGHT_HOURS),
                closeOption = CloseOption.EIGHT_HOURS
            ),
            HideOption(
                title = translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_ONE_WEEK),
                closeOption = CloseOption.WEEK
            ),
            HideOption(
                title = translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_HIDE_FOREVER),
                closeOption = CloseOption.FOREVER
            ),
            HideOption(
                title = translation.translate(Translation.SIDEMENU_BOTTOM_SLIP_SHOW),
                closeOption = CloseOption.OPEN
            )
        )
        this.hideSlipOptionsAdapter = HideSlipOptionsAdapter(
            hideOptions = hideOptions,
            itgAccountView = this,
            designInfo = designInfo,
            font = font,
            resourceBaseUrl = resourceBaseUrl
        ) { selectedHideOption ->
            this.itgSidebarListener?.didSelectCloseOption(selectedHideOption.closeOption)
            showHideOptionValue(
                hideOption = selectedHideOption
            )
            // The header is passed so switchHideList flips its selected flag. The list is open
            // when a row is tapped, so this closes it and recomputes the remaining time.
            switchHideList(findViewById(R.id.ll_hide_bottom_slip))
            hideSlipOptionsAdapter?.refresh(selectedHideOption)
        }
        val rv = findViewById<RecyclerView?>(R.id.rvHideBottomList)
        rv?.adapter = this.hideSlipOptionsAdapter
        findViewById<RecyclerView?>(R.id.rvHideBottomList)?.layoutManager =
            LinearLayoutManager(context)
        val hideLayout = findViewById<LinearLayout>(R.id.ll_hide_bottom_slip)
        // The method reference fits OnClickListener, because switchHideList takes the clicked
        // View.
        hideLayout?.setOnClickListener(::switchHideList)
        refreshClosedUntil()
        refreshHideOption(hideOptions)
    }

    /**
     * Finds the choice matching the stored CloseOption. If none of the four match, the value text
     * is left as the layout set it.
     */
    private fun refreshHideOption(
        hideOptions: List<HideOption>
    ) {
        val currentCloseOption = itgPreferences.getCloseOption()
        val currentHideOption = hideOptions.firstOrNull {
            it.closeOption == currentCloseOption
        }
        currentHideOption?.let { hideOption ->
            showHideOptionValue(
                hideOption = hideOption
            )
        }
    }

    /**
     * The header's isSelected flag records whether the list is open. Opening shows the list, hides
     * the remaining-time text and scrolls down. Closing hides the list and calls
     * refreshClosedUntil, which shows the text again when a timestamp is stored.
     */
    private fun switchHideList(v: View?) {
        v?.let {
            val isOpened = it.isSelected
            it.isSelected = !isOpened
            findViewById<RecyclerView?>(R.id.rvHideBottomList)?.isVisible = !isOpened
            if (!isOpened) {
                findViewById<TextView?>(R.id.tvHideBottomSlipLeftValue)?.isVisible = false
                //Scrolls to the bottom of the page
                findViewById<NestedScrollView?>(R.id.nsvScroller)?.post {
                    // Posted so the scroll runs after the newly shown list is laid out.
                    // Int.MAX_VALUE is a target past any content, so the scroller stops at the
                    // bottom.
                    findViewById<NestedScrollView?>(R.id.nsvScroller)
                        ?.smoothScrollTo(
                            0,
                            Int.MAX_VALUE
                        )
                }
            } else {
                this.refreshClosedUntil()
            }
            // Only on TV, focus goes back to the header so the remote stays on it after toggling.
            if (context?.isTV() == true) {
                v?.requestFocus()
            }
        }
    }

    private fun showHideOptionValue(
        hideOption: HideOption
    ) {
        val t = findViewById<TextView>(R.id.tvHideBottomSlipValue)
        t?.setText(hideOption.title)
    }

    /**
     * The stored value is an epoch time in milliseconds, compared against
     * System.currentTimeMillis. Zero or less hides the text. Otherwise the gap is turned into
     * hours for the HOURS placeholder; a timestamp 3 hours ahead gives 10,800,000 ms.
     */
    private fun refreshClosedUntil() {
        val closedUntil = itgPreferences.getClosedTimestamp()
        Log.d(this.javaClass.simpleName, "refreshClosedUntil closedUntil $closedUntil")
        if (closedUntil > 0L) {
            val closedUntilValue = findViewById<TextView>(R.id.tvHideBottomSlipLeftValue)
            closedUntilValue?.isVisible = true
            val ms = closedUntil - System.currentTimeMillis()
            val closedUntilString = translation.translate(
                Translation.SIDEMENU_BOTTOM_SLIP_X_HOURS_LEFT,
                mapOf(
                    TranslationKey.HOURS to DateUtils.millisToHours(ms).toString()
                )
            )
            findViewById<TextView>(R.id.tvHideBottomSlipLeftValue)?.setText(closedUntilString)
        } else {
            findViewById<TextView>(R.id.tvHideBottomSlipLeftValue)?.isVisible = false
        }
    }

    /**
     * One row of the hide list: the translated label shown, and the CloseOption handed to the
     * sidebar listener and matched against preferences.
     */
    data class HideOption(val title: String, val closeOption: CloseOption)
}
