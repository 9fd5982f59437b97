/*
 * Shows a chat sidebar page where messages are built from up to three cheer avatars picked in a
 * grid and sent as their shortcut strings. After construction, configure must run: it hooks this
 * view up as the ChatManager listener, builds both adapters, styles the buttons and starts loading
 * cheer categories, whose callback feeds setupCheerData. Picking a grid item adds the cheer to
 * selectedCheers and a thumbnail to composeContainer, actionClear removes the newest of each, and
 * actionSend sends the shortcuts and resets both. Incoming messages arrive through
 * didReceiveMessage, which appends them and scrolls to the newest.
 */
package com.valnolio.inthegametv.menu

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.valnolio.inthegametv.ChatManager
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.Advertising
import com.valnolio.inthegametv.network.Avatar
import com.valnolio.inthegametv.network.AvatarCategory
import com.valnolio.inthegametv.network.ChatMessage
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.SessionInfo
import com.valnolio.inthegametv.utils.AdvertiseUtils
import com.valnolio.inthegametv.utils.dpToPixel
import com.valnolio.inthegametv.utils.isPortrait
import com.valnolio.inthegametv.utils.resizeDown
import com.valnolio.inthegametv.utils.Translation

internal class ITGChatView : LifecycleAwareLinearLayout, ITGSidebarPage, ChatManager.ChatListener, AvatarAdapter.AvatarAdapterListener {

    /**
     * Each view owns its own service manager, whose environment is only set once configure runs.
     */
    private val serviceManager = ITGServiceManager()
    private var messageAdapter: ChatAdapter? = null
    private var cheerAdapter: AvatarAdapter? = null
    /**
     * Filled by setupCheerData; button indexes and categoryIndex both index into this list.
     */
    private var categories: List<AvatarCategory> = listOf()
    private var sessionInfo: SessionInfo? = null
    private val translation = Translation(context)
    /**
     * Category currently shown in the grid; didSelectview uses it to map a grid position back to a
     * cheer.
     */
    private var categoryIndex = 0
    /**
     * Picks for the message being composed, in the order chosen; sending and clearing both work on
     * this list.
     */
    private var selectedCheers = ArrayList<Avatar>()
    /**
     * Cap on picks per message; reaching it moves focus to the send button.
     */
    private var maxCheers = 3
    // Minimum number of seconds between two sent messages
    private var messageTimeLimit = 4
    /**
     * Null until the first send, and then treated as 0, so the first send is never throttled.
     */
    private var lastMessageTimestamp: Long? = null
    /**
     * Picasso holds its Targets weakly, so these lists keep each in-flight Target referenced until
     * its load completes.
     */
    var messageImageTargets: ArrayList<Target> = arrayListOf()
    var categoryImageTargets: ArrayList<Target> = arrayListOf()
    /**
     * Captured once at construction, so isPortrait reports the orientation the view was created
     * in, not the current one.
     */
    private var loadedPortrait = context.isPortrait()

    /**
     * Every constructor inflates the same layout, so the child views exist before configure looks
     * them up.
     */
    constructor(context: Context?) : super(context) {
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadLayout()
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        loadLayout()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        loadLayout()
    }

    internal fun loadLayout() {
        val inflater = LayoutInflater.from(context)
        // Attaching to this layout makes the inflated views direct descendants, which lets
        // findViewById on this view reach them.
        inflater.inflate(R.layout.view_chat, this, true)
    }

    internal fun configure(
        info: SessionInfo,
        chatManager: ChatManager,
        designInfo: DesignInfo?,
        font: Font?,
        advertising: Advertising?
    ) {
        serviceManager.environment = info.environment
        this.sessionInfo = info
        // Messages already held by the chat manager are read first, so the list starts with the
        // history and later ones arrive through didReceiveMessage.
        val messages = chatManager.getMessages()
        chatManager.listener = this
        updateTranslations()
        setupFocusDirection(messages.isNotEmpty())
        val flSponsorship = findViewById<FrameLayout>(R.id.flSponsorship)
        if (flSponsorship != null) {
            AdvertiseUtils.applyAdvertising(flSponsorship, info, advertising)
        }
        setLayoutDirection()
        findViewById<ImageButton>(R.id.buttonSend).setOnClickListener {
            actionSend()
        }
        findViewById<ImageButton>(R.id.buttonClear).setOnClickListener {
            actionClear()
        }
        applyDesign(designInfo)
        // The adapter gets its own ArrayList copy, so appending received messages does not change
        // the chat manager's list.
        messageAdapter = ChatAdapter(
            ArrayList(messages),
            info.environment.resourceBaseURL,
            designInfo,
            font,
            this
        )
        findViewById<RecyclerView>(R.id.messagesView).layoutManager =
            ScrollingLayoutManager(context)

        findViewById<RecyclerView>(R.id.messagesView).adapter = messageAdapter
        cheerAdapter = AvatarAdapter(
            arrayListOf(),
            designInfo,
            info.environment.resourceBaseURL,
            this,
            true
        )
        // The cheer grid shows five avatars per row.
        findViewById<RecyclerView>(R.id.avatarsView).layoutManager =
            GridLayoutManager(getContext(), 5)

        findViewById<RecyclerView>(R.id.avatarsView).adapter = cheerAdapter

        // The error argument is ignored; a null list leaves the category buttons and the grid as
        // they were.
        serviceManager.getAvatarCheers(info.language, info.broadcaster, info.channelID) { list, _ ->
            list?.let { setupCheerData(it) }
        }


        val iv = findViewById<ImageView>(R.id.userIconView)
        if (iv != null) {
            val profilePic = info.user?.thumbnail
            if (!profilePic.isNullOrBlank()) {
                val url = info.environment.resourceBaseURL.removeSuffix("/") + profilePic
                Picasso.get().load(url).into(iv)
            }
        }

        findViewById<RecyclerView>(R.id.avatarsView).requestFocus()
    }

    fun setupCheerData(list: List<AvatarCategory>) {
        // Returns before touching anything if configure has not stored a session yet.
        val baseURL = sessionInfo?.environment?.resourceBaseURL ?: return
        categories = list
        messageAdapter?.updateCheers(list)
        val buttons = arrayOf(
            findViewById<ImageButton>(R.id.categoryButton1),
            findViewById<ImageButton>(R.id.categoryButton2),
            findViewById<ImageButton>(R.id.categoryButton3),
            findViewById<ImageButton>(R.id.categoryButton4)
        )
        // There are exactly four category buttons: a list of two shows buttons 1 and 2 and hides 3
        // and 4, and categories past the fourth get no button.
        buttons.forEachIndexed { index, button ->
            if (list.size > index) {
                val category = list[index]
                button.visibility = VISIBLE
                category.categoryThumb?.let {
                    if (it.isNotBlank()) {
                        val url = baseURL.removeSuffix("/") + category.categoryThumb
                        val target = object : Target {
                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }

                            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) { }

                            override fun onBitmapLoaded(
                                bitmap: Bitmap?,
                                from: Picasso.LoadedFrom?
                            ) {
                                Log.d(this::class.simpleName, "Did load image")
                                val resizedBitmap = if (bitmap == null) return else bitmap.resizeDown(16, context)
                                // The image is only applied when the context is an Activity;
                                // otherwise the button keeps its layout image.
                                val activity = context as? Activity
                                activity?.runOnUiThread {
                                    button.setImageBitmap(resizedBitmap)
                                }
                            }

                        }
                        categoryImageTargets.add(target)
                        Picasso.get().load(url).into(target)
                    }
                }

                // Each listener captures its own index, which showCategory checks against the
                // current categories again.
                button.setOnClickListener {
                    showCategory(index)
                }
            } else {
                button.visibility = GONE
            }
        }
        // The grid starts on the first category, and stays empty when there is none.
        cheerAdapter?.updateData(list.firstOrNull()?.cheers ?: emptyList())
        findViewById<RecyclerView>(R.id.avatarsView).requestFocus()

    }

    fun showCategory(index: Int) {
        // An index past the loaded categories leaves the grid on its current category.
        if (index >= categories.size) return
        categoryIndex = index
        cheerAdapter?.updateData(categories[index].cheers)
        // Focus is requested on the grid 50 ms later rather than at once; the Handler uses the
        // calling thread's looper.
        Handler().postDelayed({
            findViewById<RecyclerView>(R.id.avatarsView).requestFocus()
        }, 50)


    }

    fun updateTranslations() {

    }

    override fun sidebarModule(): Module {
        return Module.CHAT
    }

    /**
     * Reports the orientation captured at construction.
     */
    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    override fun takeFocus() {
        findViewById<RecyclerView>(R.id.avatarsView).requestFocus()
    }

    override fun viewToInitialFocus(): View? {
        return findViewById(R.id.avatarsView)
    }

    fun actionClear() {
        // Removes the newest pick and the newest thumbnail; with nothing composed both steps do
        // nothing.
        selectedCheers.removeLastOrNull()
        val lastIndex = findViewById<LinearLayout>(R.id.composeContainer).children.lastOrNull() ?: return
        findViewById<LinearLayout>(R.id.composeContainer).removeView(lastIndex)
    }

    fun actionSend() {
        // A throttled or empty send returns before the timestamp is updated, so it does not
        // restart the wait.
        if (!canSend()) return
        // Cheers without a shortcut are dropped, so a message made only of such cheers is not
        // sent.
        val message = selectedCheers.mapNotNull { it.shortcut }
        if (message.isEmpty()) return
        sendMessage(message)
        // Cleanup and the timestamp happen even when sendMessage returned early for lack of a user
        // or token.
        selectedCheers.clear()
        findViewById<LinearLayout>(R.id.composeContainer).removeAllViews()
        findViewById<RecyclerView>(R.id.avatarsView).requestFocus()
        // The composed thumbnails are gone, so their pending targets no longer need holding.
        messageImageTargets.clear()
        lastMessageTimestamp = System.currentTimeMillis()
    }

    fun canSend(): Boolean {
        // With a limit of 4 the gap is 4000 ms: after a send at 10000, canSend is false at 13999
        // and true at 14000.
        val canSend = (System.currentTimeMillis() - (lastMessageTimestamp ?: 0)) >= (messageTimeLimit * 1000)
        return canSend
    }

    fun sendMessage(content: List<String>) {
        val session = sessionInfo ?: return
        // Sending needs both a logged-in user and a token; the send result is ignored.
        val token = session.user?.token ?: return
        val user = session.user ?: return

        serviceManager.sendMessage(content, token, user, session.broadcaster, session.channelID) { _, _ -> }
    }

    override fun didReceiveMessage(message: ChatMessage) {
        messageAdapter?.receivedMessage(message)
        messageAdapter?.let {
            // Once any message exists, moving up from the clear button reaches the message list.
            setupFocusDirection(it.itemCount > 0)
        }
        Handler().postDelayed({
            // Scrolls to the last item 50 ms later; with no adapter the target works out to
            // position 0.
            findViewById<RecyclerView>(R.id.messagesView).smoothScrollToPosition((messageAdapter?.itemCount?: 1) - 1)
        }, 50)
    }

    override fun didSelectview(view: View?, index: Int) {
        // The checks run in order: cap first, then a valid category, then a valid position within
        // that category.
        if (selectedCheers.size >= maxCheers) return
        if (categoryIndex >= categories.size) return
        val category = categories[categoryIndex]
        if (index >= category.cheers.size) return
        val selectedCheer = category.cheers[index]
        selectedCheers.add(selectedCheer)
        // The pick has already been counted here, so without a session it stays in selectedCheers
        // with no thumbnail shown.
        val baseURL = sessionInfo?.environment?.resourceBaseURL ?: return
        val view = ImageView(context)
        // Each composed cheer is a 26 dp square tile with 1 dp of padding, scaled to fit.
        val size = dpToPixel(26, context)
        view.layoutParams = LinearLayout.LayoutParams(size, size)
        val padding = dpToPixel(1, context)
        view.setPadding(padding, padding, padding, padding)
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        findViewById<LinearLayout>(R.id.composeContainer).addView(view)
        selectedCheer.thumbnail?.let {
            if (it.isNotBlank()) {
                val url = baseURL.removeSuffix("/") + selectedCheer.thumbnail
                val target = object : Target {
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) { }

                    override fun onBitmapLoaded(
                        bitmap: Bitmap?,
                        from: Picasso.LoadedFrom?
                    ) {
                        Log.d(this::class.simpleName, "Did load image")
                        val resizedBitmap = if (bitmap == null) return else bitmap.resizeDown(24, context)
                        val activity = context as? Activity
                        activity?.runOnUiThread {
                            view.setImageBitmap(resizedBitmap)
                        }
                    }

                }
                messageImageTargets.add(target)
                Picasso.get().load(url).into(target)
            }
        }

        // Only the pick that reaches the cap moves focus to send; later picks return at the first
        // check.
        if (selectedCheers.size == maxCheers) {
            findViewById<ImageButton>(R.id.buttonSend).requestFocus()
        }

    }

    fun setLayoutDirection() {
        // In right-to-left layouts each category button's right-focus target is itself, so
        // pressing right stays put; left-to-right does the same for left.
        if (translation.isRTL()) {
            setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
            findViewById<ImageButton>(R.id.categoryButton1).nextFocusRightId = R.id.categoryButton1
            findViewById<ImageButton>(R.id.categoryButton2).nextFocusRightId = R.id.categoryButton2
            findViewById<ImageButton>(R.id.categoryButton3).nextFocusRightId = R.id.categoryButton3
            findViewById<ImageButton>(R.id.categoryButton4).nextFocusRightId = R.id.categoryButton4
            // Clear and send icons are mirrored for right-to-left; the left-to-right branch does
            // not reset scaleX.
            findViewById<ImageButton>(R.id.buttonClear).scaleX = -1f
            findViewById<ImageButton>(R.id.buttonSend).scaleX = -1f
        } else {
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
            findViewById<ImageButton>(R.id.categoryButton1).nextFocusLeftId = R.id.categoryButton1
            findViewById<ImageButton>(R.id.categoryButton2).nextFocusLeftId = R.id.categoryButton2
            findViewById<ImageButton>(R.id.categoryButton3).nextFocusLeftId = R.id.categoryButton3
            findViewById<ImageButton>(R.id.categoryButton4).nextFocusLeftId = R.id.categoryButton4
        }
    }

    private fun setupFocusDirection(hasMessages: Boolean) {
        // With no messages, up from the clear button points at itself, so focus stays put instead
        // of landing on an empty list.
        findViewById<ImageButton>(R.id.buttonClear).nextFocusUpId = if (hasMessages) {
            findViewById<RecyclerView>(R.id.messagesView).id
        } else {
            findViewById<ImageButton>(R.id.buttonClear).id
        }
    }

    private fun applyDesign(designInfo: DesignInfo?) {
        // Styling only happens when a default button color is given; an unparseable color string
        // makes Color.parseColor throw.
        if (!designInfo?.defaultButton?.backgroundColor.isNullOrBlank()) {
            val color = Color.parseColor(designInfo!!.defaultButton!!.backgroundColor)
            val views = arrayOf(
                findViewById<ImageButton>(R.id.buttonClear),
                findViewById<ImageButton>(R.id.buttonSend)
            )
            views.forEach { view ->
                val drawableFocus =
                    resources.getDrawable(R.drawable.chat_button_selected, null) as GradientDrawable
                val drawableCommon =
                    resources.getDrawable(R.drawable.chat_button_background, null)
                // Only the focused background gets a 2 dp stroke in the design color; the plain
                // background is used unchanged.
                drawableFocus.setStroke(
                    dpToPixel(2, context),
                    color
                )
                // A StateListDrawable uses the first matching entry, so the empty state set is
                // added last as the fallback.
                val stateListDrawable = StateListDrawable()
                stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), drawableFocus)
                stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), drawableFocus)
                stateListDrawable.addState(intArrayOf(), drawableCommon)
                view.background = stateListDrawable

            }

            val categoryButtons = arrayOf(
                findViewById<ImageButton>(R.id.categoryButton1),
                findViewById<ImageButton>(R.id.categoryButton2),
                findViewById<ImageButton>(R.id.categoryButton3),
                findViewById<ImageButton>(R.id.categoryButton4)
            )
            categoryButtons.forEach { view ->
                val layer =
                    resources.getDrawable(R.drawable.item_cheer_focused, null) as LayerDrawable
                // Category buttons are transparent unless focused or selected.
                val drawableCommon = ColorDrawable(Color.TRANSPARENT)
                (layer.getDrawable(0) as? GradientDrawable)?.setStroke(
                    dpToPixel(2, context),
                    color
                )
                val stateListDrawable = StateListDrawable()
                stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), layer)
                stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), layer)
                stateListDrawable.addState(intArrayOf(), drawableCommon)
                view.background = stateListDrawable

            }
        }

    }
}
