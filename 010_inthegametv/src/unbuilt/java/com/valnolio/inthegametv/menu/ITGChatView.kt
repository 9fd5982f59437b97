/*
 * Runs a sidebar chat page where the viewer composes each message from up to three cheer avatar
 * pictures instead of typed text, and watches incoming chat messages. The page does nothing useful
 * until configure has run. configure stores the session, registers the page as the ChatManager
 * listener and builds the two adapters. It then fetches cheer categories asynchronously and hands
 * them to setupCheerData, which fills the category buttons and the cheer grid. Picking a cheer in
 * the grid (didSelectview) adds it to selectedCheers and shows its thumbnail in composeContainer.
 * actionClear removes the last pick, and actionSend sends the picks' shortcuts, subject to a time
 * limit, then resets the compose row.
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

/**
 * Every constructor does the same two steps after super: it records the current orientation and
 * inflates the layout, so the child views exist before configure looks them up.
 */
internal class ITGChatView : LifecycleAwareLinearLayout, ITGSidebarPage, ChatManager.ChatListener,
    AvatarAdapter.AvatarAdapterListener {


    /**
     * Stays null until configure runs; afterwards it also receives each live message from
     * didReceiveMessage and the cheer categories from setupCheerData.
     */
    private var messageAdapter: ChatAdapter? = null
    /**
     * Shows the cheers of the category at categoryIndex in a five-column grid; it is empty until
     * the categories arrive.
     */
    private var cheerAdapter: AvatarAdapter? = null
    private val serviceManager = ITGServiceManager()
    /**
     * Filled only by setupCheerData; categoryIndex and the category buttons' positions index into
     * it.
     */
    private var categories: List<AvatarCategory> = ArrayList()
    private var sessionInfo: SessionInfo? = null
    private val translation = Translation(context)
    /**
     * Starts at 0, matching setupCheerData, which shows the first category's cheers; only
     * showCategory changes it.
     */
    private var categoryIndex = 0
    /**
     * didSelectview adds to this list along with one thumbnail view in composeContainer;
     * actionClear drops the last of each and actionSend clears both.
     */
    private var selectedCheers = arrayListOf<Avatar>()
    /**
     * Cap on cheers per message; didSelectview ignores picks beyond it and moves focus to the send
     * button once it is reached.
     */
    private var maxCheers = 3
    /**
     * Minimum gap between sends, in seconds; canSend converts it to milliseconds.
     */
    private var messageTimeLimit: Int = 4
    /**
     * Null until the first actionSend that passes its checks; canSend treats null as 0, so the
     * first send is always allowed.
     */
    private var lastMessageTimestamp: Long? = null
    /**
     * Keeps each compose-thumbnail Target reachable while Picasso loads it, because Picasso holds
     * targets only weakly; actionSend clears it.
     */
    var messageImageTargets = arrayListOf<Target>()
    /**
     * Same role as messageImageTargets, for the category button icons; nothing here clears it.
     */
    var categoryImageTargets = arrayListOf<Target>()
    /**
     * Orientation as captured at construction; isPortrait() reports this value, not the live
     * orientation.
     */
    private var loadedPortrait = false

    constructor(context: Context?) : super(context) {
        loadedPortrait = isPortrait(this.context)
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = isPortrait(this.context)
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        loadedPortrait = isPortrait(this.context)
        loadLayout()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    ) {
        loadedPortrait = isPortrait(this.context)
        loadLayout()
    }

    internal fun loadLayout() {
        val inflater = LayoutInflater.from(context)
        // Attaches the inflated children to this view, which is what lets every findViewById call
        // in this class resolve.
        inflater.inflate(R.layout.view_chat, this, true)
    }

    /**
     * sessionInfo must be assigned before the avatar request, because setupCheerData reads the
     * base URL from it and returns early when it is missing.
     */
    internal fun configure(info: SessionInfo, chatManager: ChatManager, designInfo: DesignInfo?, font: Font?, advertising: Advertising?) {
        serviceManager.environment = info.environment
        sessionInfo = info

        val messages = chatManager.messages
        // From here on the ChatManager delivers new messages through didReceiveMessage.
        chatManager.listener = this
        updateTranslations()
        // The clear button's up-focus target depends on whether any messages exist yet.
        setupFocusDirection(messages.isNotEmpty())

        this.findViewById<FrameLayout>(R.id.flSponsorship)?.let {
            AdvertiseUtils.applyAdvertising(it, info, advertising)
        }

        setLayoutDirection()

        this.findViewById<ImageButton>(R.id.buttonSend).setOnClickListener { actionSend() }
        this.findViewById<ImageButton>(R.id.buttonClear).setOnClickListener { actionClear() }

        applyDesign(designInfo)

        // Takes a copy of the messages already held by chatManager; later ones arrive one at a
        // time through didReceiveMessage.
        messageAdapter =
            ChatAdapter(
                messages.toCollection(
                    ArrayList()
                ), info.environment.resourceBaseURL, designInfo, font, this
            )

        this.findViewById<RecyclerView>(R.id.messagesView).apply {
            layoutManager = ScrollingLayoutManager(context)
        }
        this.findViewById<RecyclerView>(R.id.messagesView).adapter = messageAdapter

        // Starts with an empty list; setupCheerData later fills it with the first category's
        // cheers.
        cheerAdapter = AvatarAdapter(
            ArrayList(),
            designInfo,
            info.environment.resourceBaseURL,
            this,
            true
        )

        this.findViewById<RecyclerView>(R.id.avatarsView).layoutManager =
            GridLayoutManager(context, 5)
        this.findViewById<RecyclerView>(R.id.avatarsView).adapter = cheerAdapter

        // A null or empty result, and any error, are ignored, so the category buttons stay as the
        // layout defines them and the grid stays empty.
        serviceManager.getAvatarCheers(
            info.language, info.broadcaster, info.channelID
        ) { avatarCheers, _ ->
            if (!avatarCheers.isNullOrEmpty()) {
                setupCheerData(avatarCheers)
            }
        }

        this.findViewById<ImageView>(R.id.userIconView)?.let { iv ->
            info.user?.thumbnail?.let { profilePic ->
                if (profilePic.isNotBlank()) {
                    // The URL is the base URL without its trailing slash plus the thumbnail path;
                    // for example, "host/" with "/me.png" gives "host/me.png".
                    Picasso.get()
                        .load(info.environment.resourceBaseURL.removeSuffix("/") + profilePic)
                        .into(iv)
                }
            }
        }

        this.findViewById<RecyclerView>(R.id.avatarsView).requestFocus()
    }

    fun setupCheerData(list: List<AvatarCategory>) {
        // Returns without changes if configure has not stored a session yet.
        val baseURL = sessionInfo?.environment?.resourceBaseURL ?: return
        categories = list
        messageAdapter?.updateCheers(list)

        // Only four category buttons exist, so categories beyond the fourth get no button; with a
        // list of two, buttons 1 and 2 are shown and buttons 3 and 4 become GONE.
        listOf(
            this.findViewById<ImageButton>(R.id.categoryButton1),
            this.findViewById<ImageButton>(R.id.categoryButton2),
            this.findViewById<ImageButton>(R.id.categoryButton3),
            this.findViewById<ImageButton>(R.id.categoryButton4),
        ).forEachIndexed { index, button ->
            if (list.size > index) {
                val category = list[index]
                button.visibility = View.VISIBLE

                category.categoryThumb?.let { catThumb ->
                    if (catThumb.isNotBlank()) {

                        // On success the bitmap is scaled with resizeDown(16) and set on the UI
                        // thread through the Activity; if the context is not an Activity, or
                        // loading fails, the button keeps its current image.
                        val imageTarget = object : Target {
                            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

                            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                Log.d(this::class.simpleName, "Did load image")
                                val scaledBitmap = bitmap?.let {
                                    resizeDown(it, 16, context)
                                } ?: return

                                (context as? Activity)?.runOnUiThread {
                                    button.setImageBitmap(scaledBitmap)
                                }
                            }
                        }

                        // Holding the target here keeps it alive until Picasso delivers the
                        // bitmap.
                        categoryImageTargets.add(imageTarget)
                        Picasso.get()
                            .load(baseURL.removeSuffix("/") + category.categoryThumb)
                            .into(imageTarget)
                    }
                }
                // Each button captures its own index, so a click shows that category.
                button.setOnClickListener { showCategory(index) }
            } else {
                button.visibility = View.GONE
            }
        }

        // Requires a non-empty list, because first() throws on an empty one; configure's callback
        // only calls this when the list has items.
        cheerAdapter?.updateData(list.first().cheers)
        this.findViewById<RecyclerView>(R.id.avatarsView).requestFocus()
    }

    fun showCategory(index: Int) {
        // An index past the loaded categories is ignored and leaves the current category shown.
        if (index >= categories.size) return
        categoryIndex = index
        cheerAdapter?.updateData(categories[index].cheers)

        // The focus request runs 50 ms later on the looper of the calling thread, after updateData
        // has been called.
        Handler().postDelayed({
            this.findViewById<RecyclerView>(R.id.avatarsView).requestFocus()
        }, 50)
    }

    fun updateTranslations() {
    }

    override fun sidebarModule() = Module.CHAT
    override fun isPortrait(): Boolean = loadedPortrait
    /**
     * Sidebar focus always lands on the cheer grid, both when focus is handed over and as the
     * initial target.
     */
    override fun takeFocus() {
        this.findViewById<RecyclerView>(R.id.avatarsView).requestFocus()
    }
    override fun viewToInitialFocus(): View? {
        return this.findViewById<RecyclerView>(R.id.avatarsView)
    }

    // ACTIONS

    fun actionClear() {
        // On an empty selection both steps do nothing: removeLastOrNull returns null, and the
        // missing last child ends the block early.
        selectedCheers.removeLastOrNull()
        this.findViewById<LinearLayout>(R.id.composeContainer).let {
            val view = it.children.lastOrNull() ?: return
            this.findViewById<LinearLayout>(R.id.composeContainer).removeView(view)
        }
    }

    fun actionSend() {
        // Picks whose shortcut is null are dropped; with three picks and one null shortcut, two
        // are sent, and if every shortcut is null nothing is sent and the selection stays.
        if (!canSend()) return
        val toSend = selectedCheers.map { it.shortcut }.mapNotNull { it }
        if (toSend.isEmpty()) return
        sendMessage(toSend)

        // The reset runs right after the asynchronous send is started, without waiting for the
        // server's answer.
        selectedCheers.clear()
        this.findViewById<LinearLayout>(R.id.composeContainer).removeAllViews()
        this.findViewById<RecyclerView>(R.id.avatarsView).requestFocus()

        messageImageTargets.clear()
        // The timestamp records the attempt even when sendMessage returned early for lack of a
        // user or token.
        lastMessageTimestamp = System.currentTimeMillis()
    }

    // LOGIC

    fun canSend(): Boolean {
        // For example, with the last send at 10000 ms and now 13500 ms, the elapsed 3500 is below
        // 4000, so sending is refused.
        val elapsed = System.currentTimeMillis() - (lastMessageTimestamp ?: 0L)
        return elapsed >= messageTimeLimit * 1000
    }

    fun sendMessage(content: List<String>) {
        // Without a session, a user or a token the send is skipped silently; the result of the
        // request is only logged.
        val info = sessionInfo ?: return
        val token = info.user?.token ?: return
        val user = info.user ?: return
        serviceManager.sendMessage(
            content, token, user, info.broadcaster,
            info.channelID
        ) { message, error ->
            if (message != null) {
                Log.i("CHAT", "Message sent")
            } else {
                val errorString = if (error == null) "none" else error.localizedMessage ?: "none"
                Log.e("CHAT", "Error sending message - ${errorString}")
            }
        }
    }

    // MESSAGE LISTENER

    override fun didReceiveMessage(message: ChatMessage) {
        // After adding the message, the clear button's up focus is updated and the list scrolls to
        // the last item 50 ms later; if the adapter is null, the scroll target is position 0.
        messageAdapter?.receivedMessage(message)
        messageAdapter?.let {
            setupFocusDirection(it.itemCount > 0)
        }
        Handler().postDelayed({
            this.findViewById<RecyclerView>(R.id.messagesView)
                .smoothScrollToPosition((messageAdapter?.itemCount ?: 1) - 1)
        }, 50)
    }

    // ADAPTER LISTENER

    override fun didSelectview(view: View?, index: Int) {
        // Ignores picks past the cap and indices outside the current category; the avatar is added
        // to the selection before the base URL is checked.
        if (selectedCheers.size >= maxCheers) return
        if (categoryIndex >= categories.size) return
        val category = categories[categoryIndex]
        if (index >= category.cheers.size) return
        val avatar = category.cheers[index]
        selectedCheers.add(avatar)

        val baseURL = sessionInfo?.environment?.resourceBaseURL ?: return
        // Each pick shows as a 26 dp square with 1 dp padding, filled with the avatar bitmap
        // scaled by resizeDown(24).
        val imageView = ImageView(context)
        imageView.layoutParams = LinearLayout.LayoutParams(
            dpToPixel(26, context),
            dpToPixel(26, context)
        )
        imageView.setPadding(
            dpToPixel(1, context),
            dpToPixel(1, context),
            dpToPixel(1, context),
            dpToPixel(1, context)
        )
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        this.findViewById<LinearLayout>(R.id.composeContainer).addView(imageView)

        // A blank or null thumbnail leaves the added view empty, but the pick still counts toward
        // the cap.
        avatar.thumbnail?.let { thumb ->
            if (thumb.isNotBlank()) {
                val imageTarget = object : Target {
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        Log.d(this::class.simpleName, "Did load image")
                        val scaledBitmap = bitmap?.let {
                            resizeDown(it, 24, context)
                        } ?: return

                        (context as? Activity)?.runOnUiThread {
                            imageView.setImageBitmap(scaledBitmap)
                        }
                    }
                }

                messageImageTargets.add(imageTarget)
                Picasso.get()
                    .load(baseURL.removeSuffix("/") + avatar.thumbnail)
                    .into(imageTarget)
            }
        }

        // Focus jumps to send only when the cap is reached exactly, which can happen only once per
        // message.
        if (selectedCheers.size == maxCheers)
            this.findViewById<ImageButton>(R.id.buttonSend).requestFocus()
    }

    // UTILS

    fun setLayoutDirection() {
        // In right-to-left mode the layout is mirrored and the clear and send icons are flipped
        // with scaleX -1; each category button's right-focus points to itself, so pressing right
        // keeps focus where it is.
        if (translation.isRTL) {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            this.findViewById<ImageButton>(R.id.categoryButton1).nextFocusRightId =
                R.id.categoryButton1
            this.findViewById<ImageButton>(R.id.categoryButton2).nextFocusRightId =
                R.id.categoryButton2
            this.findViewById<ImageButton>(R.id.categoryButton3).nextFocusRightId =
                R.id.categoryButton3
            this.findViewById<ImageButton>(R.id.categoryButton4).nextFocusRightId =
                R.id.categoryButton4
            this.findViewById<ImageButton>(R.id.buttonClear).scaleX = -1f
            this.findViewById<ImageButton>(R.id.buttonSend).scaleX = -1f
        } else {
            // In left-to-right mode pressing left on a category button keeps focus on that button
            // instead.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            this.findViewById<ImageButton>(R.id.categoryButton1).nextFocusLeftId =
                R.id.categoryButton1
            this.findViewById<ImageButton>(R.id.categoryButton2).nextFocusLeftId =
                R.id.categoryButton2
            this.findViewById<ImageButton>(R.id.categoryButton3).nextFocusLeftId =
                R.id.categoryButton3
            this.findViewById<ImageButton>(R.id.categoryButton4).nextFocusLeftId =
                R.id.categoryButton4
        }
    }

    private fun setupFocusDirection(hasMessages: Boolean) {
        // Up from the clear button goes to the message list when there are messages; otherwise it
        // points to itself and focus stays put.
        this.findViewById<ImageButton>(R.id.buttonClear).nextFocusUpId =
            if (hasMessages) this.findViewById<RecyclerView>(R.id.messagesView).id
            else this.findViewById<ImageButton>(R.id.buttonClear).id
    }

    private fun applyDesign(designInfo: DesignInfo?) {
        // Without a usable color string the layout's own backgrounds stay; an unparseable string
        // makes Color.parseColor throw IllegalArgumentException, which is not caught here.
        val colorString = designInfo?.defaultButton?.backgroundColor ?: return
        if (colorString.isBlank()) return
        val color = Color.parseColor(colorString)
        // Control panel buttons
        listOf<View>(
            this.findViewById<ImageButton>(R.id.buttonClear),
            this.findViewById<ImageButton>(R.id.buttonSend)
        ).forEach { view ->
            val focus =
                resources.getDrawable(
                    R.drawable.chat_button_selected,
                    null
                ) as GradientDrawable
            val normal = resources.getDrawable(R.drawable.chat_button_background, null)
            // The focused look gets a 2 dp stroke in the design color.
            focus.setStroke(dpToPixel(2, context), color)

            // The first matching state wins, so focused and selected come before the empty state
            // set, which matches every state and must be last.
            val res = StateListDrawable()
            res.addState(intArrayOf(android.R.attr.state_focused), focus)
            res.addState(intArrayOf(android.R.attr.state_selected), focus)
            res.addState(intArrayOf(), normal)
            view.background = res
        }

        // Category buttons
        listOf<View>(
            this.findViewById<ImageButton>(R.id.categoryButton1),
            this.findViewById<ImageButton>(R.id.categoryButton2),
            this.findViewById<ImageButton>(R.id.categoryButton3),
            this.findViewById<ImageButton>(R.id.categoryButton4),
        ).forEach { view ->

            val focus =
                resources.getDrawable(
                    R.drawable.item_cheer_focused,
                    null
                ) as LayerDrawable
            // Category buttons have no background unless focused or selected; the stroke is
            // applied only if the first layer of the focused drawable is a GradientDrawable.
            val normal = ColorDrawable(Color.TRANSPARENT)

            (focus.getDrawable(0) as? GradientDrawable)?.setStroke(
                dpToPixel(
                    2, context
                ), color
            )

            val res = StateListDrawable()
            res.addState(intArrayOf(android.R.attr.state_focused), focus)
            res.addState(intArrayOf(android.R.attr.state_selected), focus)
            res.addState(intArrayOf(), normal)

            view.background = res
        }
    }

}
