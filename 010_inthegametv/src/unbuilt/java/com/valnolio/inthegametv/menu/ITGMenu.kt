/*
 * Builds a menu of item views, one per ITGMenuItem, and manages showing, hiding and focus movement
 * between them. configure creates and adds the views, forwards button clicks to the MenuListener
 * and sets ready; show does nothing until then. show fades the menu in and cancels any pending
 * hide. hide fades it out and posts a runnable that makes it INVISIBLE 400 ms later; show and hide
 * coordinate through hidePending. focusSearch walks viewList order so left and right step to
 * neighbouring buttons, with the directions swapped in right-to-left layouts.
 */
package com.valnolio.inthegametv.menu

import android.annotation.TargetApi
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import androidx.core.view.children
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.utils.Translation

class ITGMenu : LifecycleAwareLinearLayout {
    interface MenuListener {
        fun didSelectMenuItem(item: ITGMenuItem)
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    @TargetApi(21)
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
    )

    internal var listener: MenuListener? = null

    internal fun configure(
        items: List<ITGMenuItem>,
        listener: MenuListener,
        designInfo: DesignInfo?,
        font: Font?,
        resourceBaseUrl: String
    ) {
        this.listener = listener
        gravity = Gravity.START
        // Removes the views from any earlier configure call so that configuring again replaces the
        // items instead of appending to them.
        clear()

        for (item in items) {
            val menuItemView = ITGMenuItemView(context)
            menuItemView.configure(item, designInfo, font, resourceBaseUrl)
            addView(menuItemView)
            // viewList keeps the item views in the order they were added; clear and focusSearch
            // both rely on that order.
            viewList.add(menuItemView)

            // The click is taken from the inner button and reports the enum item captured for this
            // view.
            menuItemView.findViewById<ImageButton>(R.id.menuButton).setOnClickListener {
                listener.didSelectMenuItem(item)
            }
            menuItemView.nextFocusLeftId = R.id.menuButton
            menuItemView.nextFocusRightId = R.id.menuButton
        }
        // show checks this flag, so configure must run before the menu can appear.
        ready = true
    }

    /**
     * Only views recorded in viewList are removed, so any other children of this layout stay in
     * place.
     */
    fun clear() {
        for (view in viewList) {
            view.setOnClickListener(null)
            removeView(view)
        }
        viewList.clear()
    }

    fun show() {
        if (!ready) {
            return
        }

        // This is read before hidePending is reset below, because the fade-in decision needs to
        // know whether a fade-out was in progress.
        val hideWasPending = hidePending
        // Cancels the delayed INVISIBLE switch so that a show arriving within 400 ms of hide keeps
        // the menu on screen.
        hideHandler.removeCallbacks(hideRunnable)
        hidePending = false

        // The fade-in runs only when the menu is not already visible or is fading out, so repeated
        // calls don't restart it. Focus is still moved to the first item each time.
        if (visibility != View.VISIBLE || hideWasPending) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_fast)
            this.animation = animation
            startAnimation(animation)
            visibility = View.VISIBLE
        }

        // Focus is requested in a later message posted 10 ms on, rather than inside this call.
        Handler().postDelayed({ takeFocus() }, 10)
    }

    /**
     * Returns null when the menu has no children or the first child is not an ITGMenuItemView.
     */
    fun viewToInitialFocus(): View? {
        return (children.firstOrNull() as? ITGMenuItemView)?.findViewById(R.id.menuButton)
    }

    fun viewToLastItemFocus(): View? {
        return (children.lastOrNull() as? ITGMenuItemView)?.findViewById(R.id.menuButton)
    }

    fun takeFocus() {
        (children.firstOrNull() as? ITGMenuItemView)?.findViewById<ImageButton>(R.id.menuButton)?.requestFocus()
    }

    /**
     * The view stays VISIBLE during the fade, and only the delayed runnable hides it.
     */
    fun hide() {
        val animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_fast)
        this.animation = animation
        startAnimation(animation)
        hidePending = true
        hideHandler.postDelayed(hideRunnable, 400)
    }

    /**
     * This is still true while a fade-out is running, because visibility changes only when
     * hideRunnable fires.
     */
    val isVisible: Boolean
        get() = visibility == View.VISIBLE

    internal var ready = false
    /**
     * Handler() binds to the looper of the thread that constructs the view.
     */
    private val hideHandler = Handler()
    private var hidePending = false
    private val hideRunnable = Runnable {
        hidePending = false
        visibility = View.INVISIBLE
    }
    internal var viewList = ArrayList<ITGMenuItemView>()

    /**
     * Expects the focused view to be a button whose grandparent is an item view. For any other
     * view it returns the focused view, or this menu, so focus does not leave.
     */
    override fun focusSearch(focused: View?, direction: Int): View {
        val parentView = (focused?.parent?.parent as? ITGMenuItemView)
        if (parentView == null) {
            return focused ?: this
        }

        // This is -1 when the item view is not in viewList, so neither neighbour branch can match.
        val index = viewList.indexOf(parentView)

        // Left/right are swapped for right-to-left layouts
        val isRTL = Translation.isRTL()
        // For example, with five items, FOCUS_RIGHT from index 1 moves to index 2 in a
        // left-to-right layout but to index 0 in a right-to-left one.
        val searchingForward = (isRTL && direction == FOCUS_LEFT) || (!isRTL && direction == FOCUS_RIGHT)
        val searchingBackward = (isRTL && direction == FOCUS_RIGHT) || (!isRTL && direction == FOCUS_LEFT)
        return if (index > 0 && searchingBackward) {
            viewList[index - 1].findViewById<ImageButton>(R.id.menuButton)
        } else if (index < viewList.size - 1 && searchingForward) {
            viewList[index + 1].findViewById<ImageButton>(R.id.menuButton)
        } else {
            // This branch covers the ends of the list and the up and down directions, which fall
            // back to the default search.
            Log.d(javaClass.simpleName, "focusSearch $focused $direction")
            super.focusSearch(focused, direction)
        }
    }
}
