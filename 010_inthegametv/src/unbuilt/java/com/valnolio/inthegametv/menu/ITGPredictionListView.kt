/*
 * Shows the user's predictions as a sidebar page: a localized header, the user's point total and a
 * scrolling list of prediction details. Each constructor records the orientation and inflates the
 * layout, and configure must be called afterwards to fill the views. One Translation instance
 * serves the header text, the points label and the list adapter, so all of them follow the same
 * language and text direction.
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


    private var adapter: PredictionAdapter? = null
    private val translation = Translation(context)
    /**
     * Captured once at construction; isPortrait reports this value, so a later rotation does not
     * change it.
     */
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
        LayoutInflater.from(context).inflate(R.layout.view_prediction_list, this, true)
    }

    /**
     * Direction and header text are set before design and advertising so that later styling
     * applies to already-localized views; each call builds a new adapter that replaces the
     * previous one.
     */
    internal fun configure(details: List<PredictionDetails>, session: SessionInfo?, designInfo: DesignInfo?, font: Font?, advertising: Advertising?) {
        setLayoutDirection()
        updateTranslations()
        // Falls back to an empty base URL when there is no session, so font lookup still runs.
        var resourceBaseUrl = ""
        session?.let { s ->
            resourceBaseUrl = s.environment.resourceBaseURL
        }
        applyDesign(designInfo, font, resourceBaseUrl)
        
        findViewById<FrameLayout>(R.id.flSponsorship)?.let { container ->
            AdvertiseUtils.applyAdvertising(container, session, advertising)
        }
        
        // Configurar puntos del usuario
        session?.let {
            // Groups thousands and keeps at most one fraction digit; for example, 1234.56 credits
            // becomes "1,234.6" and 1500.0 becomes "1,500" in an English locale.
            val dec = DecimalFormat("#,##0.#")
            val pointsText = translation.translate(Translation.PREDICTION_PTS, mapOf(TranslationKey.POINTS to dec.format(it.totalCredits)))

            val textView: TextView = findViewById(R.id.tvUserPoints)
            textView.text = pointsText
        }
        
        val resBase = session?.environment?.resourceBaseURL ?: ""
        // The ArrayList constructor copies details, so later changes to the caller's list do not
        // reach the adapter.
        adapter = PredictionAdapter(ArrayList(details), translation, designInfo, font, resBase, this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter?.notifyDataSetChanged()
        // Focus goes to the list so D-pad navigation starts inside the predictions.
        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    fun updateTranslations() {
        findViewById<TextView>(R.id.tvMy).text = translation.translate(Translation.SIDEMENU_MY).uppercase()
        findViewById<TextView>(R.id.tvTitle).text = translation.translate(Translation.SIDEMENU_PREDICTIONS).uppercase()
    }

    private fun applyDesign(designInfo: DesignInfo?, font: Font?, resourceBaseUrl: String) {
        val textViews = listOf(
            findViewById<TextView>(R.id.tvMy),
            findViewById<TextView>(R.id.tvTitle),
            findViewById<TextView>(R.id.tvUserPoints)
        )
    RemoteFontManager.applyFont(
        views = textViews,
        context = this,
        fontFamily = designInfo?.character?.fontFamily,
        font = font,
        resourceBaseUrl = resourceBaseUrl,
        isFallbackFiltered = false
    )
        
        // Blank strings are skipped, and any other value goes straight to Color.parseColor.
        designInfo?.defaultButton?.backgroundColor?.let { color ->
            if (color.isNotBlank()) {
                val actionBtnColor = Color.parseColor(color)
                // Only the "MY" label and the separator take the button color; the title keeps its
                // layout color.
                findViewById<TextView>(R.id.tvMy).setTextColor(actionBtnColor)
                findViewById<LinearLayout>(R.id.separator)?.background = ColorDrawable(actionBtnColor)
            }
        }

    }

    override fun sidebarModule(): Module {
        return Module.PREDICTIONS
    }

    /**
     * Returns the orientation from construction time, not the current one.
     */
    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    override fun takeFocus() {
        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    override fun viewToInitialFocus(): View? {
        return findViewById<RecyclerView?>(R.id.recyclerView)
    }

    fun setLayoutDirection() {
        // The translation's RTL flag decides whether the whole page is mirrored.
        layoutDirection = if (translation.isRTL()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }

}
