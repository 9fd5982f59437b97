/*
 * Shows the user's prediction list inside the sidebar, with a header, the user's point total and
 * an optional sponsorship slot. Every constructor inflates the layout first, so `configure` and
 * the focus methods can look up views that already exist. `configure` sets the layout direction
 * and the header text and styling, fills the sponsorship slot, shows the points, then builds a
 * fresh `PredictionAdapter` from the given details and gives focus to the list. The sidebar talks
 * to the view through the `ITGSidebarPage` overrides: the module, orientation and focus.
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
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.Advertising
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.PredictionDetails
import com.valnolio.inthegametv.network.SessionInfo
import com.valnolio.inthegametv.utils.AdvertiseUtils
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.isPortrait
import java.text.DecimalFormat

internal class ITGPredictionListView : LifecycleAwareLinearLayout, ITGSidebarPage {

    private val translation = Translation(context)
    /**
     * Read once when the view is built and never updated, so `isPortrait()` reports the
     * orientation at construction, not the current one.
     */
    private var loadedPortrait = context.isPortrait()
    private var adapter: PredictionAdapter? = null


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
        // Passing `this` with attachToRoot true makes the layout's children direct children of
        // this view, which every later `findViewById` depends on.
        inflater.inflate(R.layout.view_prediction_list, this, true)
    }

    internal fun configure(
        details: List<PredictionDetails>,
        session: SessionInfo?,
        designInfo: DesignInfo?,
        font: Font?,
        advertising: Advertising?
    ) {

        setLayoutDirection()
        updateTranslations()
        // With no session the resource base URL is an empty string, and the same fallback is
        // passed to the adapter below.
        applyDesign(designInfo, font, session?.environment?.resourceBaseURL ?: "")

        val sponsoredContainer = findViewById<FrameLayout>(R.id.flSponsorship)
        sponsoredContainer?.also {
            AdvertiseUtils.applyAdvertising(it, session, advertising)
        }

        session?.also {
            // The pattern groups thousands and keeps at most one decimal digit: 1234.56 shows as
            // "1,234.6" and 1200.0 as "1,200".
            val formatter = DecimalFormat("#,##0.#")
            val points = formatter.format(session.totalCredits)
            // Only runs when a session exists; otherwise the points text keeps whatever the layout
            // or an earlier call left there.
            findViewById<TextView>(R.id.tvUserPoints).text = translation.translate(
                Translation.PREDICTION_PTS, mapOf(
                    TranslationKey.POINTS to points
                )
            )
        }
        // The adapter gets its own ArrayList copy, so later changes to the caller's list do not
        // reach the rows.
        val mDetails = ArrayList(details)
        adapter = PredictionAdapter(
            mDetails,
            translation,
            designInfo,
            font,
            session?.environment?.resourceBaseURL ?: "",
            this
        )
        // Each call sets a new layout manager and swaps in the newly built adapter, dropping the
        // rows shown before.
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ITGPredictionListView.adapter
        }
        adapter?.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    fun updateTranslations() {
        findViewById<TextView>(R.id.tvMy).text =
            translation.translate(Translation.SIDEMENU_MY).uppercase()
        findViewById<TextView>(R.id.tvTitle).text =
            translation.translate(Translation.SIDEMENU_PREDICTIONS).uppercase()
    }

    private fun applyDesign(designInfo: DesignInfo?, font: Font?, resourceBaseUrl: String) {
        val views = listOf(
            findViewById<TextView>(R.id.tvMy),
            findViewById<TextView>(R.id.tvTitle),
            findViewById<TextView>(R.id.tvUserPoints)
        )
        RemoteFontManager.applyFont(
            views,
            this,
            designInfo?.character?.fontFamily,
            font,
            resourceBaseUrl
        )

        // A null or blank color leaves the layout's colors as they are; any other string goes to
        // `Color.parseColor`, which throws if it cannot read the value.
        if (designInfo?.defaultButton?.backgroundColor.isNullOrBlank().not()) {
            designInfo?.defaultButton?.backgroundColor?.also {
                val color = Color.parseColor(it)
                findViewById<TextView>(R.id.tvMy).setTextColor(color)
                findViewById<LinearLayout>(R.id.separator)?.background = ColorDrawable(color)
            }
        }
    }

    override fun sidebarModule() = Module.PREDICTIONS
    override fun isPortrait(): Boolean = loadedPortrait
    /**
     * Always focuses the list as a whole; unlike the shop view, no row position is remembered
     * here.
     */
    override fun takeFocus() {
        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    override fun viewToInitialFocus(): View? {
        return findViewById(R.id.recyclerView)
    }

    fun setLayoutDirection() {
        // Follows the language direction reported by the translation helper, so headers and rows
        // mirror for right-to-left languages.
        if (translation.isRTL()) {
            layoutDirection = LAYOUT_DIRECTION_RTL
        } else {
            layoutDirection = LAYOUT_DIRECTION_LTR
        }
    }
}
