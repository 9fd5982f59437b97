/*
 * One menu entry that inflates the item_menu layout, which holds an image button and a label.
 * configure then sets the label's font, its translated text and the button's icon. On TV the label
 * shows only while the button has focus; elsewhere it is always visible. Only the single-argument
 * constructor inflates the layout, so views built with the other constructors have no button or
 * label for configure to find.
 */
package com.valnolio.inthegametv.menu

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation

internal class ITGMenuItemView : LifecycleAwareLinearLayout {

  /**
   * Created during construction from the view's context; configure uses it to resolve the item's
   * translation key.
   */
  internal var translation = Translation(context)

  /**
   * ITGMenu creates items through this constructor, and it is the only constructor that calls
   * loadLayout.
   */
  constructor(context: Context?) : super(context) {
    loadLayout()
  }

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  @TargetApi(21)
  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
      super(context, attrs, defStyleAttr, defStyleRes)

  internal fun loadLayout() {
    // With attachToRoot set to true, the inflated children are added directly under this layout,
    // so findViewById on this view reaches the button and the label.
    LayoutInflater.from(context).inflate(R.layout.item_menu, this, true)
  }

  internal fun configure(item: ITGMenuItem, designInfo: DesignInfo?, font: Font?, resourceBaseUrl: String) {
    applyDesign(designInfo, font, resourceBaseUrl)

    findViewById<TextView>(R.id.textView).text =
      translation.translate(item.translationKey())

    findViewById<ImageButton>(R.id.menuButton).setImageResource(item.imageID())

    if (isTV(context)) {
      // Show the label only while the menu button has focus (else hide it)
      findViewById<ImageButton>(R.id.menuButton)
        .setOnFocusChangeListener { view, onFocus ->
          findViewById<TextView>(R.id.textView)
            .visibility = if (view == findViewById<ImageButton>(R.id.menuButton) && onFocus) View.VISIBLE else View.INVISIBLE
        }
    } else {
      // show the menu label always on mobile
      findViewById<TextView>(R.id.textView).visibility = View.VISIBLE
    }
  }

  /**
   * Only the label receives the remote font. The font family comes from designInfo's character
   * settings and is null when designInfo or character is missing.
   */
  private fun applyDesign(designInfo: DesignInfo?, font: Font?, resourceBaseUrl: String) {
    val textView = findViewById<TextView>(R.id.textView)

    RemoteFontManager.applyFont(textView, this, designInfo?.character?.fontFamily,
      font, resourceBaseUrl)
  }
}
