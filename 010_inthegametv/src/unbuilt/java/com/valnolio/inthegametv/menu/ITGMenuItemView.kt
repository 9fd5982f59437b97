/*
 * Shows one menu entry, made of an icon button and a text label inflated from item_menu. configure
 * applies the remote font, sets the translated label text and sets the icon from the enum. On a
 * device in television UI mode the label shows only while the button has focus; on other devices
 * it is always visible.
 */
package com.valnolio.inthegametv.menu

import android.annotation.TargetApi
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import kotlinx.android.synthetic.main.item_menu.view.*

class ITGMenuItemView : LifecycleAwareLinearLayout {
    // Only this constructor inflates the layout. Views built with the others have no textView or
    // menuButton until loadLayout is called.
    constructor(context: Context?) : super(context) {
        loadLayout()
    }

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

    // Created during construction with this view's context.
    internal var translation = Translation(context)

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.item_menu, this, true)
    }

    internal fun configure(item: ITGMenuItem, designInfo: DesignInfo?, font: Font?, resourceBaseUrl: String) {
        applyDesign(designInfo, font, resourceBaseUrl)
        textView.text = translation.translate(item.translationKey())
        menuButton.setImageResource(item.imageID())
        if (context.isTV()) {
            // The label keeps its state from the layout until the button's focus first changes.
            menuButton.setOnFocusChangeListener { v, hasFocus -> textView.visibility = if (v == menuButton && hasFocus) View.VISIBLE else View.INVISIBLE }
        } else {
            textView.visibility = View.VISIBLE
        }
    }

    private fun applyDesign(designInfo: DesignInfo?, font: Font?, resourceBaseUrl: String) {
        RemoteFontManager.applyFont(textView, this, designInfo?.character?.fontFamily, font, resourceBaseUrl)
    }
}

/**
 * Returns false for a null context or when no UiModeManager is available.
 */
fun Context?.isTV(): Boolean {
    val manager = this?.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager ?: return false
    return manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}
