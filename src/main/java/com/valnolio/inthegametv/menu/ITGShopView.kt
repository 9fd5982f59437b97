/*
 * Shows the shop's products for one category in the sidebar and reports the product the user
 * picks. `configure` points the service manager at the session's environment, styles the header,
 * fills the sponsorship slot and attaches an empty `ShopAdapter`. It then asks the service for
 * products, but only when a user token is stored. Products that arrive are kept in `list` and
 * passed to the adapter. `didSelectview` maps the chosen row index back to that list, tells the
 * sidebar listener and saves the index, so `takeFocus` can put focus back on the same row.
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


    private val translation = Translation(context)
    private var loadedPortrait = context.isPortrait()
    private var adapter: ShopAdapter? = null
    /**
     * Each view has its own service manager, and it only has an environment after `configure` sets
     * one.
     */
    private val serviceManager = ITGServiceManager()
    private var listener: ITGSidebar.SidebarListener? = null
    /**
     * Holds the last non-empty product list from the service; row indexes from the adapter are
     * resolved against it.
     */
    private var list: List<Product> = mutableListOf()
    /**
     * Null until the user selects a product; after that it holds the row index used to restore
     * focus.
     */
    private var selectedIndex: Int? = null


    constructor(context: Context?) : super(context) {
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        loadLayout()
    }

    @TargetApi(21)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        loadLayout()
    }

    internal fun loadLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_shop, this, true)
    }

    internal fun configure(
        info: SessionInfo,
        categoryId: String,
        listener: ITGSidebar.SidebarListener?,
        designInfo: DesignInfo?,
        font: Font?,
        advertising: Advertising?
    ) {
        // Set before `getShopProducts` is called below, since the request is made through this
        // manager.
        serviceManager.environment = info.environment
        this.listener = listener
        setLayoutDirection()
        updateTranslations()
        applyDesign(designInfo, font, info.environment.resourceBaseURL)

        val sponsoredContainer = findViewById<FrameLayout>(R.id.flSponsorship)
        sponsoredContainer?.also {
            AdvertiseUtils.applyAdvertising(it, info, advertising)
        }

        // Starts with no products; rows only appear when the request below returns a non-empty
        // result.
        adapter = ShopAdapter(
            arrayListOf(),
            info.environment.resourceBaseURL,
            this,
            designInfo = designInfo,
            font,
            this
        )

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ITGShopView.adapter
        }

        // With no stored user token the method stops here: no request is made, the list stays
        // empty and the list is not given focus.
        ITGPreferences(context).userToken ?: return

        // The error value is ignored, and a null or empty result leaves both `list` and the
        // adapter unchanged. Saving the list before updating the adapter keeps selection indexes
        // in step with the rows shown.
        serviceManager.getShopProducts(
            info.broadcaster,
            categoryId
        ) { products: List<Product>?, _: Throwable? ->
            if (!products.isNullOrEmpty()) {
                this@ITGShopView.list = products
                adapter?.updateData(products)
                findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
            }
        }
        // Runs right after the request starts, before any products arrive; the callback requests
        // focus again once rows exist.
        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    /**
     * While focus is inside the list, up and down moves return the focused view itself, so the
     * framework's search never leaves the list and the list handles its own vertical movement.
     * Left and right, or any move made when the list does not have focus, use the default search.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        return when {
            findViewById<RecyclerView>(R.id.recyclerView).hasFocus()
                    && (direction == View.FOCUS_DOWN || direction == View.FOCUS_UP) -> {
                focused ?: findViewById(R.id.recyclerView)
            }

            else -> {
                super.focusSearch(focused, direction)
            }
        }
    }

    fun updateTranslations() {
        findViewById<TextView>(R.id.tvMy).text =
            translation.translate(Translation.SIDEMENU_MY).uppercase()
        findViewById<TextView>(R.id.tvTitle).text =
            translation.translate(Translation.SIDEMENU_SHOP).uppercase()
    }

    private fun applyDesign(designInfo: DesignInfo?, font: Font?, resourceBaseUrl: String) {
        val views = listOf(
            findViewById<TextView>(R.id.tvMy),
            findViewById<TextView>(R.id.tvTitle)
        )
        RemoteFontManager.applyFont(
            views,
            this,
            designInfo?.character?.fontFamily,
            font,
            resourceBaseUrl
        )

        // A null or blank color keeps the layout's colors; other values go through
        // `Color.parseColor`, which throws on text it cannot read.
        if (designInfo?.defaultButton?.backgroundColor.isNullOrBlank().not()) {
            designInfo?.defaultButton?.backgroundColor?.also {
                val color = Color.parseColor(it)
                findViewById<TextView>(R.id.tvMy).setTextColor(color)
                findViewById<LinearLayout>(R.id.separator)?.background = ColorDrawable(color)
            }
        }
    }

    override fun sidebarModule() = Module.SHOP
    override fun isPortrait(): Boolean = loadedPortrait
    /**
     * The stored index is used only if the row at that adapter position is currently laid out.
     * Otherwise the whole list takes focus.
     */
    override fun takeFocus() {
        selectedIndex?.also { selected ->
            findViewById<RecyclerView>(R.id.recyclerView)?.also {
                val row = it.findViewHolderForAdapterPosition(selected)?.itemView
                if (row != null) {
                    row.requestFocus()
                    return
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    override fun viewToInitialFocus(): View? {
        return findViewById(R.id.recyclerView)
    }

    override fun didSelectview(view: View?, index: Int) {
        // An index outside the product list, such as one from a click before products arrive, is
        // ignored and the saved index stays the same.
        val position = list.getOrNull(index) ?: return
        selectedIndex = index

        // The index is saved before the listener is told, so a `takeFocus` triggered by the
        // listener can already find the new row.
        listener?.didSelectShopProduct(position)
    }

    fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = LAYOUT_DIRECTION_RTL
        } else {
            layoutDirection = LAYOUT_DIRECTION_LTR
        }
    }
}
