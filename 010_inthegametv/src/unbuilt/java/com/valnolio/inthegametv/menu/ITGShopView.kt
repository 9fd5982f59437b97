/*
 * Shows shop products for a broadcaster and category as a sidebar page and reports the product the
 * user picks. configure sets the service environment, header, design and sponsorship slot,
 * installs an empty ShopAdapter, and then, only when a user token is stored, asks the service
 * manager for products asynchronously. When a non-empty result arrives, it fills both the adapter
 * and the local list. Selections come back through didSelectview, which maps the index to a
 * product in that list, stores the index for takeFocus and forwards the product to the sidebar
 * listener. focusSearch keeps up/down navigation inside the list.
 */
package com.valnolio.inthegametv.menu

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valnolio.inthegametv.ITGPreferences
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.Advertising
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.Product
import com.valnolio.inthegametv.network.SessionInfo
import com.valnolio.inthegametv.utils.AdvertiseUtils
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.isPortrait

internal class ITGShopView : LifecycleAwareLinearLayout, ITGSidebarPage, ShopAdapter.ShopAdapterListener {

    private var adapter: ShopAdapter? = null
    private val serviceManager = ITGServiceManager()
    private var listener: ITGSidebar.SidebarListener? = null
    /**
     * Holds the same products given to the adapter, so selection indexes map back to products.
     */
    private var list: List<Product> = arrayListOf()
    private val translation = Translation(context)
    /**
     * Stays null until the first valid selection; takeFocus uses it to restore focus.
     */
    private var selectedIndex: Int? = null
    private var loadedPortrait: Boolean = false

    constructor(context: Context?) : super(context) {
        loadedPortrait = this.context.isPortrait()
        loadLayout()
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = this.context.isPortrait()
        loadLayout()
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        loadedPortrait = this.context.isPortrait()
        loadLayout()
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        loadedPortrait = this.context.isPortrait()
        loadLayout()
    }

    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_shop, this, true)
    }

    internal fun configure(info: SessionInfo, categoryId: String, listener: ITGSidebar.SidebarListener?, designInfo: DesignInfo?, font: Font?, advertising: Advertising?) {
        // Must be set before getShopProducts so the request targets the session's environment.
        serviceManager.environment = info.environment
        this.listener = listener
        setLayoutDirection()
        updateTranslations()
        applyDesign(designInfo, font, info.environment.resourceBaseURL)
        
        findViewById<FrameLayout>(R.id.flSponsorship)?.let { container ->
            AdvertiseUtils.applyAdvertising(container, info, advertising)
        }
        
        // Starts empty, so the list shows nothing until products load, and with no token it stays
        // empty.
        adapter = ShopAdapter(ArrayList(), info.environment.resourceBaseURL, this, designInfo, font, this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Products are only loaded for a signed-in user
        ITGPreferences(context).userToken ?: return
        // A null or empty result and any error are ignored, which leaves the earlier list and
        // adapter data unchanged; a non-empty result replaces both together.
        serviceManager.getShopProducts(info.broadcaster, categoryId, completion = { products, _ ->
            products?.let { p ->
                if (p.isNotEmpty()) {

                    list = p
                    adapter?.updateData(list)
                    findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
                }
            }
        })
        
        // Focus is requested now on the empty list and again once products arrive.
        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    /**
     * While the list holds focus, an up/down search that reaches this view returns the current
     * view, or the list when there is none. Focus therefore stays put instead of leaving the list
     * vertically, while left/right searches use the default behavior.
     */
    override fun focusSearch(focused: View?, direction: Int): View {
        if (findViewById<RecyclerView>(R.id.recyclerView).hasFocus() && (direction == View.FOCUS_DOWN || direction == View.FOCUS_UP)) {
            return focused ?: findViewById<RecyclerView>(R.id.recyclerView)
        }
        return super.focusSearch(focused, direction)
    }

    fun updateTranslations() {
        findViewById<TextView>(R.id.tvMy).text = translation.translate(Translation.SIDEMENU_MY).uppercase()
        findViewById<TextView>(R.id.tvTitle).text = translation.translate(Translation.SIDEMENU_SHOP).uppercase()
    }

    private fun applyDesign(designInfo: DesignInfo?, font: Font?, resourceBaseUrl: String) {
        val textViews = listOf(
            findViewById<TextView>(R.id.tvMy),
            findViewById<TextView>(R.id.tvTitle)
        )
    RemoteFontManager.applyFont(
        views = textViews,
        context = this,
        fontFamily = designInfo?.character?.fontFamily,
        font = font,
        resourceBaseUrl = resourceBaseUrl,
        isFallbackFiltered = false
    )
        
        designInfo?.defaultButton?.backgroundColor?.let { color ->
            if (color.isNotBlank()) {
                val actionBtnColor = Color.parseColor(color)
                findViewById<TextView>(R.id.tvMy).setTextColor(actionBtnColor)
                findViewById<LinearLayout>(R.id.separator)?.background = ColorDrawable(actionBtnColor)
            }
        }
    }

    override fun sidebarModule(): Module {
        return Module.SHOP
    }

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    /**
     * Tries the stored index against the children currently attached to the list. For example,
     * index 3 with 6 children focuses child 3, while index 9 with 6 children, or no stored index,
     * focuses the RecyclerView itself.
     */
    override fun takeFocus() {
        selectedIndex?.let { idx -> 
            if (idx < findViewById<RecyclerView>(R.id.recyclerView).childCount) {
                findViewById<RecyclerView>(R.id.recyclerView).getChildAt(idx)?.requestFocus()
                return
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    override fun viewToInitialFocus(): View? {
        return findViewById<RecyclerView>(R.id.recyclerView)
    }

    /**
     * getOrNull ignores an index outside the loaded list, so selectedIndex stays unchanged and the
     * listener is not called; a valid index updates both.
     */
    override fun didSelectview(view: View?, index: Int) {
        list.getOrNull(index)?.let { product ->
            selectedIndex = index
            listener?.didSelectShopProduct(product)
        }
    }

    /**
     * The translation's RTL flag decides whether the whole page is mirrored.
     */
    fun setLayoutDirection() {
        layoutDirection = if (translation.isRTL()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }

}
