/*
 * Shows a sidebar leaderboard for the session's broadcaster: header labels, the user's name,
 * photo, points and rank, and a scrolling list of entries. configure must run first. It sets the
 * service environment and stores the session that the refresh controls read. It then applies
 * direction, translations, colours and fonts, builds a fresh list adapter and starts the first
 * fetch. fetchData requests the leaderboard, clears the loading state in its callback, feeds the
 * broadcaster's entries to the adapter and appends the user's rank to the points line.
 */
package com.valnolio.inthegametv.menu

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.valnolio.inthegametv.ITGPreferences
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.common.LifecycleAwareLinearLayout
import com.valnolio.inthegametv.network.Advertising
import com.valnolio.inthegametv.network.DesignInfo
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.ITGServiceManager
import com.valnolio.inthegametv.network.SessionInfo
import com.valnolio.inthegametv.utils.AdvertiseUtils
import com.valnolio.inthegametv.utils.RemoteFontManager
import com.valnolio.inthegametv.utils.Translation
import com.valnolio.inthegametv.utils.TranslationKey
import com.valnolio.inthegametv.utils.isPortrait

import java.text.DecimalFormat

/**
 * Every constructor inflates the layout straight away, so all child views exist before configure
 * or any sidebar callback touches them.
 */
class ITGLeaderboardView : LifecycleAwareLinearLayout, ITGSidebarPage {

    constructor(context: Context?) : super(context) {
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        loadLayout()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        loadLayout()
    }

    /**
     * Stays null until configure builds it, which is why the fetch callback reaches it only
     * through a safe call.
     */
    private var adapter: LeaderboardAdapter? = null
    private val serviceManager = ITGServiceManager()

    private var language: String? = null
    private var translation = Translation(context)
    private var sessionInfo: SessionInfo? = null
    /**
     * Read once when the view is constructed, so isPortrait reports the orientation at creation
     * time, not the current one.
     */
    private var loadedPortrait = context.isPortrait()

    /**
     * The layout is inflated into this view with attachToRoot true, so the findViewById calls
     * elsewhere resolve against these children. Both listeners read sessionInfo at click time:
     * before configure it is null and a click does nothing.
     */
    internal fun loadLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_leaderboard, this, true)
        // Both refresh controls reload the leaderboard.
        findViewById<ImageButton?>(R.id.ib_refresh_panel)?.setOnClickListener {
            sessionInfo?.let { fetchData(it, requestFocus = false) }
        }
        findViewById<LinearLayout?>(R.id.cl_refresh)?.setOnClickListener {
            sessionInfo?.let { fetchData(it, requestFocus = false) }
        }
    }

    internal fun configure(
        info: SessionInfo,
        designInfo: DesignInfo?,
        font: Font?,
        advertising: Advertising?
    ) {
        serviceManager.setEnvironment(info.environment)
        language = language
        // Kept for the refresh listeners, which reuse this session on each reload.
        sessionInfo = info
        setLayoutDirection()
        applyDesign(designInfo)
        updateTranslations()
        // This overload sets fonts and text colours; the call above only tints the progress bar,
        // and both take the colour from the default button background.
        applyDesign(designInfo, font, info.environment.resourceBaseURL)
        findViewById<FrameLayout?>(R.id.flSponsorship)?.let {
            AdvertiseUtils.applyAdvertising(it, info, advertising)
        }
        val name = info.user?.name
        findViewById<TextView>(R.id.tvUserName).text = name

        // A missing total is shown as zero points until the fetch can replace it with the ranked
        // entry's credits.
        info.totalCredits.let { credits ->
            setupPointsData(credits ?: 0.0)
        }


        // Null or blank thumbnails are skipped. Only a trailing slash is stripped from the base
        // URL and the thumbnail is appended unchanged, so the thumbnail path must carry its own
        // leading separator.
        info.user?.thumbnail.takeUnless { it.isNullOrBlank() }?.let {
            val url = info.environment.resourceBaseURL.removeSuffix("/") + info.user!!.thumbnail

            Picasso.get()
                .load(url)
                .into(findViewById<ImageView>(R.id.photoView))
        }

        // Each configure call replaces the adapter with an empty one, so earlier entries disappear
        // until the new fetch returns.
        adapter = LeaderboardAdapter(ArrayList(), info.environment.resourceBaseURL, designInfo, font, this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter!!
        // The first load uses the default requestFocus of true, so the list takes focus once data
        // arrives.
        fetchData(info)
    }

    fun updateTranslations() {
        findViewById<TextView>(R.id.tvMy).text =
            translation.translate(Translation.SIDEMENU_MY).uppercase()
        findViewById<TextView>(R.id.tvTitle).text =
            translation.translate(Translation.SIDEMENU_LEADERBOARD).uppercase()
        findViewById<TextView>(R.id.tvHeaderName).text = translation.translate(Translation.SIDEMENU_LABEL_NAME)
        findViewById<TextView>(R.id.tvHeaderRank).text = translation.translate(Translation.SIDEMENU_LABEL_RANK)
        findViewById<TextView>(R.id.tvHeaderPoints).text =
            translation.translate(Translation.SIDEMENU_LABEL_POINTS)
        findViewById<TextView?>(R.id.tv_refresh_label)?.text =
            translation.translate(Translation.SIDEMENU_LEADERBOARD_REFRESH)
    }


    private fun applyDesign(designInfo: DesignInfo?) {
        if (designInfo == null) return

        designInfo.defaultButton?.backgroundColor.takeUnless { it.isNullOrBlank() }?.let {
            val color = Color.parseColor(it)
            findViewById<ProgressBar>(R.id.loadingIndicator).indeterminateTintList =
                ColorStateList.valueOf(color)
        }
    }

    private fun setupPointsData(totalCredits: Double) {
        // Grouping separators and at most one fractional digit: 1234.56 becomes "1,234.6" and 0.0
        // becomes "0". Separator symbols follow the default locale.
        val formatter = DecimalFormat("#,##0.#")
        val pointString = formatter.format(totalCredits)

        findViewById<TextView>(R.id.tvUserPoints).text =
            translation.translate(Translation.PREDICTION_PTS, mapOf(TranslationKey.POINTS to pointString))
    }

    private fun fetchData(info: SessionInfo, requestFocus: Boolean = true) {
        // Without a stored user token the method returns before the loading indicator is shown, so
        // nothing is requested and the UI is unchanged.
        val token = ITGPreferences(context).getUserToken() ?: return
        showLoading(true)
        // The callback hides the loading state first, whatever the outcome, so the indicator never
        // stays up after a response.
        serviceManager.getLeaderboard(
            info.channelID,
            info.broadcaster,
            token
        ) { leaderboard, error ->
            showLoading(false)
            if (leaderboard != null) {
                // The response is a map keyed by broadcaster, and only this session's broadcaster
                // entries are shown.
                val points = leaderboard.get(info.broadcaster)
                if (!points.isNullOrEmpty()) {
                    adapter?.updateData(points)
                    info.user?.name?.let { username ->
                        val index = points.indexOfFirst { it.name == info.user?.name }
                        if (index != -1) {
                            val rankTxt = translation.translate(Translation.SIDEMENU_RANK, mapOf(
                                TranslationKey.NUMBER to (index + 1).toString()
                            ))
                            setupPointsData(points[index].amount_of_credits_won)

                            // The rank goes first in right-to-left text and last otherwise, giving
                            // "rank | points" or "points | rank". Both branches rebuild from the
                            // text that setupPointsData just wrote.
                            if (translation.isRTL()) {
                                findViewById<TextView>(R.id.tvUserPoints).text = rankTxt + " | " + findViewById<TextView>(R.id.tvUserPoints).text
                            } else {
                                findViewById<TextView>(R.id.tvUserPoints).text = findViewById<TextView>(R.id.tvUserPoints).text.toString() + " | " + rankTxt
                            }
                        }
                    }
                    // The initial load focuses the list; a manual refresh keeps focus on the refresh row.
                    if (requestFocus) {
                        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
                    } else {
                        findViewById<LinearLayout?>(R.id.cl_refresh)?.requestFocus()
                    }
                } else {
                    // No entries for this broadcaster: focus the refresh row.
                    findViewById<LinearLayout?>(R.id.cl_refresh)?.requestFocus()
                }
            } else {
                // When no leaderboard comes back, focus moves to the refresh row so the user can
                // retry.
                findViewById<LinearLayout?>(R.id.cl_refresh)?.requestFocus()
            }
        }
    }

    private fun applyDesign(
        designInfo: DesignInfo?,
        font: Font?,
        resourceBaseUrl: String
    ) {
        // All header, user and refresh-label views share one remote font; the refresh label may be
        // absent from some layouts, hence its nullable lookup.
        RemoteFontManager.applyFont(
            listOf(
                findViewById<TextView>(R.id.tvMy),
                findViewById<TextView>(R.id.tvTitle),
                findViewById<TextView>(R.id.tvHeaderName),
                findViewById<TextView>(R.id.tvHeaderRank),
                findViewById<TextView>(R.id.tvHeaderPoints),
                findViewById<TextView>(R.id.tvUserPoints),
                findViewById<TextView>(R.id.tvUserName),
                findViewById<TextView?>(R.id.tv_refresh_label)
            ), this, designInfo?.character?.fontFamily, font, resourceBaseUrl, false
        )
        // The same button colour tints the "my" label, the separator background and the points
        // line, so they match the progress bar tinted earlier.
        designInfo?.defaultButton?.backgroundColor?.takeIf { !it.isNullOrBlank() }?.let {
            val color = Color.parseColor(designInfo!!.defaultButton!!.backgroundColor!!)
            findViewById<TextView>(R.id.tvMy).setTextColor(color)
            findViewById<LinearLayout?>(R.id.separator)?.background = ColorDrawable(color)
            findViewById<TextView?>(R.id.tvUserPoints)?.setTextColor(color)
        }
    }

    override fun sidebarModule(): Module {
        return Module.LEADERBOARD
    }

    override fun isPortrait(): Boolean {
        return loadedPortrait
    }

    /**
     * Both focus hooks point at the list, matching the focus given after the initial fetch.
     */
    override fun takeFocus() {
        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    override fun viewToInitialFocus(): View? {
        return findViewById<RecyclerView>(R.id.recyclerView)
    }

    /**
     * While loading, the list is dimmed to 60% opacity rather than hidden, so the previous entries
     * stay visible during a refresh.
     */
    private fun showLoading(isLoading: Boolean) {
        findViewById<ProgressBar?>(R.id.loadingIndicator)?.visibility =
            if (isLoading) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.recyclerView)?.alpha = if (isLoading) 0.6f else 1f
    }

    /**
     * Direction comes from the translation's language. The user name's text direction is also
     * forced, because a name alone may not give the renderer enough script to infer it.
     */
    fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = LAYOUT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvUserName).textDirection = View.TEXT_DIRECTION_RTL
        } else {
            layoutDirection = LAYOUT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvUserName).textDirection = View.TEXT_DIRECTION_LTR
        }
    }
}
