/*
 * A side menu that holds one ITGMenuItemView per item, forwards button clicks to a MenuListener,
 * and fades in and out. configure rebuilds the children through clear and sets the ready flag, and
 * show does nothing until that flag is set. hide starts a fade-out and schedules the view to
 * become invisible after 400 ms. show cancels that pending step, so a quick hide followed by show
 * leaves the menu visible. focusSearch moves focus along viewList, with left and right swapped for
 * right-to-left languages.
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
  internal var listener: MenuListener? = null

  internal var viewList: ArrayList<ITGMenuItemView> = arrayListOf()
  internal var ready: Boolean = false

  /**
   * True between hide() and the delayed runnable. It lets show() replay the fade-in even though
   * visibility is still VISIBLE during the fade-out.
   */
  private var hidePending = false
  private val hideHandler = Handler()
  private val hideRunnable = Runnable {
    hidePending = false
    visibility = View.INVISIBLE
  }

  interface MenuListener {
    fun didSelectMenuItem(item: ITGMenuItem)
  }

  constructor(context: Context?) : super(context)

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  @TargetApi(21)
  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
      super(context, attrs, defStyleAttr, defStyleRes)

  internal fun configure(
    items: List<ITGMenuItem>,
    listener: MenuListener,
    designInfo: DesignInfo?,
    font: Font?,
    resourceBaseUrl: String
  ) {
    this.listener = listener

    gravity = Gravity.START

    clear()

    for (item in items) {
      val itemView = ITGMenuItemView(context)
      itemView.configure(item, designInfo, font, resourceBaseUrl)

      addView(itemView)
      viewList.add(itemView)

      // The click handler is set on the inner button, not on the item view, and the captured item
      // tells the listener which entry was chosen.
      itemView.findViewById<ImageButton>(R.id.menuButton).setOnClickListener { listener.didSelectMenuItem(item) }

      itemView.nextFocusLeftId = R.id.menuButton
      itemView.nextFocusRightId = R.id.menuButton
    }

    ready = true
  }

  fun clear() {
    // Removes only the views that configure added and tracked in viewList; any other children stay
    // in place.
    for (item in viewList) {
      item.setOnClickListener(null)
      this.removeView(item)
    }
    viewList.clear()
  }

  fun show() {

    if (!ready)
      return

    hideHandler.removeCallbacks(hideRunnable)
    // Fades in when the menu is hidden or a hide is still in progress. A menu that is already
    // settled and visible is not animated again.
    if (visibility != View.VISIBLE || hidePending) {
      AnimationUtils.loadAnimation(context, R.anim.fade_in_fast).also {
        animation = it
        startAnimation(it)
      }

      visibility = View.VISIBLE
    }
    hidePending = false

    // Moves focus to the first item's button after a 10 ms delay.
    Handler().postDelayed({ takeFocus() }, 10)
  }

  fun viewToInitialFocus(): View? =
    (children.firstOrNull() as? ITGMenuItemView?)?.findViewById<ImageButton>(R.id.menuButton)

  fun viewToLastItemFocus(): View? =
    (children.lastOrNull() as? ITGMenuItemView?)?.findViewById<ImageButton>(R.id.menuButton)


  fun takeFocus() {
    (children.firstOrNull() as? ITGMenuItemView?)?.findViewById<ImageButton?>(R.id.menuButton)?.requestFocus()
  }

  fun hide() {
    AnimationUtils.loadAnimation(context, R.anim.fade_out_fast).also {
      animation = it
      startAnimation(it)
    }

    hidePending = true
    // Unless show() removes it first, hideRunnable sets the view INVISIBLE once the 400 ms have
    // passed.
    hideHandler.postDelayed(hideRunnable, 400)
  }

  fun isVisible(): Boolean = visibility == View.VISIBLE

  override fun focusSearch(focused: View?, direction: Int): View? {
    // Override focus search to allow linear navigation between menu items with horizontal keys

    (focused?.parent?.parent as? ITGMenuItemView?)?.also { view ->

      val index = viewList.indexOf(view)

      // Swap horizontal directions for right-to-left layouts
      val rtl = Translation.isRTL()
      // Example: in RTL, FOCUS_LEFT counts as moving right, which means going to index + 1 in
      // viewList.
      val directionRight = (rtl && direction == View.FOCUS_LEFT) || (!rtl && direction == View.FOCUS_RIGHT)
      val directionLeft = (rtl && direction == View.FOCUS_RIGHT) || (!rtl && direction == View.FOCUS_LEFT)

      // Moving left from the first item, moving right from the last item, and vertical keys all
      // fall through to the default search.
      return when {
        index > 0 && directionLeft -> viewList[index - 1].findViewById(R.id.menuButton)
        index < viewList.size - 1 && directionRight -> viewList[index + 1].findViewById(R.id.menuButton)
        else -> focused.also { Log.d(javaClass.simpleName, "focusSearch $it $direction") }.let { super.focusSearch(it, direction) }
      }
    }

    // Reached when the focused view is not a child two levels inside an ITGMenuItemView. Returns
    // the focused view itself, or the menu when nothing is focused.
    return focused ?: this
  }

}
