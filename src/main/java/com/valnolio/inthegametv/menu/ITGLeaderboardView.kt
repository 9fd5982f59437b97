/*
 * Shows a leaderboard page in the sidebar, with the signed-in user's name, photo, credits and rank
 * above a list of entries. Construction inflates the layout and wires the refresh controls.
 * configure then styles and translates the page, fills the user header and attaches an empty
 * adapter. It then calls fetchData, which loads the entries, hands them to the adapter and appends
 * the user's rank to the points text. Refresh clicks run fetchData again with the stored
 * sessionInfo, so they do nothing until configure has run.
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

internal class ITGLeaderboardView : LifecycleAwareLinearLayout, ITGSidebarPage {
    override fun sidebarModule(): Module = Module.LEADERBOARD

    /**
     * Orientation is read once, in each constructor, so isPortrait reports the orientation at
     * construction time, not the current one.
     */
    private var loadedPortrait = false
    override fun isPortrait() = loadedPortrait
    /**
     * Both takeFocus and viewToInitialFocus point at the leaderboard list.
     */
    override fun takeFocus() {
        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }
    override fun viewToInitialFocus(): View? =
        findViewById(R.id.recyclerView)

    /**
     * The environment is only set in configure, so getLeaderboard can only be reached once
     * configure has stored it along with sessionInfo.
     */
    private val serviceManager: ITGServiceManager
    private var translation: Translation

    private var sessionInfo: SessionInfo? = null
    private var language: String? = null
    private var adapter: LeaderboardAdapter? = null

    /**
     * All four constructors repeat the same setup, so a new field that needs initialising must be
     * added to each of them.
     */
    constructor(context: Context?) : super(context) {
        loadedPortrait = this.context.isPortrait
        serviceManager = ITGServiceManager()
        translation = Translation(this.context)
        loadLayout()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        loadedPortrait = this.context.isPortrait
        serviceManager = ITGServiceManager()
        translation = Translation(this.context)
        loadLayout()
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        loadedPortrait = this.context.isPortrait
        serviceManager = ITGServiceManager()
        translation = Translation(this.context)
        loadLayout()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        loadedPortrait = this.context.isPortrait
        serviceManager = ITGServiceManager()
        translation = Translation(this.context)
        loadLayout()
    }

    internal fun loadLayout() {
        // Passing attachToRoot = true adds the inflated children to this view, which is what lets
        // the findViewById calls on this view find them.
        LayoutInflater.from(context).inflate(R.layout.view_leaderboard, this, true)

        findViewById<ImageButton>(R.id.ib_refresh_panel)?.setOnClickListener {
            // sessionInfo is read when the click happens, not when the listener is set;
            // requestFocus = false leaves focus on the refresh control after reloading.
            sessionInfo?.let { fetchData(it, requestFocus = false) }
        }

        findViewById<LinearLayout>(R.id.cl_refresh)?.setOnClickListener {
            sessionInfo?.let { fetchData(it, requestFocus = false) }
        }
    }

    internal fun configure(
        info: SessionInfo,
        designInfo: DesignInfo?,
        font: Font?,
        advertising: Advertising?
    ) {
        // The environment and sessionInfo are stored first, because the later steps and any
        // refresh click depend on them.
        serviceManager.environment = info.environment
        this.language = language
        this.sessionInfo = info

        // The layout direction is set before the texts are filled in, and tvUserName gets an
        // explicit text direction.
        setLayoutDirection()

        // This overload only tints the loading indicator; the three-argument overload below sets
        // the fonts and the accent colours.
        applyDesign(designInfo)

        updateTranslations()

        applyDesign(designInfo, font, info.environment.resourceBaseURL)

        findViewById<FrameLayout>(R.id.flSponsorship)?.let { fl ->
            AdvertiseUtils.applyAdvertising(fl, info, advertising)
        }

        findViewById<TextView>(R.id.tvUserName).text = info.user?.name
        // A missing totalCredits is shown as 0; once a fetch finds the user in the list, this text
        // is replaced with the entry's credits.
        setupPointsData(info.totalCredits ?: 0.0)

        val thumbnail = info.user?.thumbnail
        if (!thumbnail.isNullOrBlank()) {
            // The trailing slash is stripped from the base URL and the thumbnail is appended
            // unchanged, so "base/" plus "/img.png" gives "base/img.png".
            val path = "${info.environment.resourceBaseURL.removeSuffix("/")}${info.user!!.thumbnail}"
            val userImageView = findViewById<ImageView>(R.id.photoView)
            Picasso.get().load(path).into(userImageView)
        }

        // The adapter starts empty and is rebuilt on every configure call; fetchData fills it
        // later through updateData.
        adapter = LeaderboardAdapter(arrayListOf(), info.environment.resourceBaseURL, designInfo, font, this)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter!!

        // requestFocus uses its default of true here, so focus moves to the list on a successful
        // first load.
        fetchData(info)
    }

    /**
     * The "my" and title labels are upper-cased, while the column headers keep their translated
     * case; the refresh label may be missing from the layout.
     */
    fun updateTranslations() {
        findViewById<TextView>(R.id.tvMy).text = translation.translate(Translation.SIDEMENU_MY).uppercase()
        findViewById<TextView>(R.id.tvTitle).text = translation.translate(Translation.SIDEMENU_LEADERBOARD).uppercase()
        findViewById<TextView>(R.id.tvHeaderName).text = translation.translate(Translation.SIDEMENU_LABEL_NAME)
        findViewById<TextView>(R.id.tvHeaderRank).text = translation.translate(Translation.SIDEMENU_LABEL_RANK)
        findViewById<TextView>(R.id.tvHeaderPoints).text = translation.translate(Translation.SIDEMENU_LABEL_POINTS)
        findViewById<TextView>(R.id.tv_refresh_label)?.text = translation.translate(Translation.SIDEMENU_LEADERBOARD_REFRESH)
    }

    /**
     * Applies the remote font to the header, user and refresh texts, then uses the default button
     * colour as the accent colour.
     */
    private fun applyDesign(designInfo: DesignInfo?, fontInfo: Font?, resourceBaseUrl: String) {
        RemoteFontManager.apply {
            applyFont(
                listOf(
                    findViewById<TextView>(R.id.tvMy),
                    findViewById<TextView>(R.id.tvTitle),
                    findViewById<TextView>(R.id.tvHeaderName),
                    findViewById<TextView>(R.id.tvHeaderRank),
                    findViewById<TextView>(R.id.tvHeaderPoints),
                    findViewById<TextView>(R.id.tvUserPoints),
                    findViewById<TextView>(R.id.tvUserName),
                    findViewById<TextView>(R.id.tv_refresh_label)
                ),
                this@ITGLeaderboardView,
                designInfo?.character?.fontFamily,
                fontInfo,
                resourceBaseUrl,
                false
            )
        }

        val defaultBtnBackgroundColor = designInfo?.defaultButton?.backgroundColor
        if (!defaultBtnBackgroundColor.isNullOrBlank()) {
            // A value that is not blank but is not a valid colour string makes Color.parseColor
            // throw IllegalArgumentException.
            val color = Color.parseColor(designInfo!!.defaultButton!!.backgroundColor)
            findViewById<TextView>(R.id.tvMy).setTextColor(color)
            findViewById<LinearLayout>(R.id.separator)?.background = ColorDrawable(color)
            findViewById<TextView>(R.id.tvUserPoints)?.setTextColor(color)
        }
    }

    private fun applyDesign(designInfo: DesignInfo?) {
        designInfo?.let {
            val defaultBtnBackgroundColor = designInfo.defaultButton?.backgroundColor
            if (!defaultBtnBackgroundColor.isNullOrBlank()) {
                val color = Color.parseColor(defaultBtnBackgroundColor)
                findViewById<ProgressBar>(R.id.loadingIndicator).indeterminateTintList =
                    ColorStateList.valueOf(color)
            }
        }
    }

    private fun setupPointsData(userCredits: Double) {
        // The pattern groups thousands and keeps at most one decimal, using the default locale's
        // symbols: 1234.56 becomes "1,234.6", 5.0 becomes "5" and 0.0 becomes "0".
        val formatter = DecimalFormat("#,##0.#")
        val formattedNumber = formatter.format(userCredits)

        findViewById<TextView>(R.id.tvUserPoints).text = translation.translate(
            Translation.PREDICTION_PTS,
            mapOf(
                TranslationKey.POINTS to formattedNumber
            )
        )
    }

    private fun fetchData(
        sessionInfo: SessionInfo,
        requestFocus: Boolean = true
    ) {
        // Without a stored user token, nothing is requested and the loading state is never shown.
        val token = ITGPreferences(context).userToken ?: return
        showLoading(true)
        // The callback first clears the loading state, then reads the entries for this broadcaster
        // from the returned map. A null result, or an empty or missing list, moves focus to the
        // refresh control.
        serviceManager.getLeaderboard(
            channelId = sessionInfo.channelID,
            broadcaster = sessionInfo.broadcaster,
            token = token
        ) { leaderboardItems, _ ->
            showLoading(false)

            if (leaderboardItems != null) {
                val options = leaderboardItems[sessionInfo.broadcaster]

                if (!options.isNullOrEmpty()) {
                    adapter?.updateData(options)
                    if (sessionInfo.user?.name != null) {
                        // The rank is the list position plus one, found by matching names. If the
                        // user is third, index 2 gives "3". With duplicate names, the first match
                        // wins.
                        val index = options.indexOfFirst { it.name == sessionInfo.user?.name }
                        if (index != -1) {
                            val rankText = translation.translate(
                                Translation.SIDEMENU_RANK,
                                mapOf(
                                    TranslationKey.NUMBER to (index + 1).toString()
                                )
                            )
                            // Resetting the points text before appending the rank keeps repeated
                            // refreshes from stacking several rank suffixes.
                            setupPointsData(options[index].amount_of_credits_won)

                            // Rank goes before the points in right-to-left layouts, after them otherwise
                            findViewById<TextView>(R.id.tvUserPoints).text = if (translation.isRTL()) {
                                "$rankText | ${findViewById<TextView>(R.id.tvUserPoints).text}"
                            } else {
                                "${findViewById<TextView>(R.id.tvUserPoints).text} | $rankText"
                            }
                        }
                    }
                    // The initial load from configure focuses the list, while refresh clicks pass
                    // false and keep focus on the refresh control.
                    if (requestFocus) {
                        findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
                    } else {
                        findViewById<LinearLayout>(R.id.cl_refresh)?.requestFocus()
                    }
                } else {
                    findViewById<LinearLayout>(R.id.cl_refresh)?.requestFocus()
                }
            } else {
                findViewById<LinearLayout>(R.id.cl_refresh)?.requestFocus()
            }
        }
    }

    /**
     * While loading, the indicator is visible and the list is dimmed to 60% opacity; both go back
     * once the callback calls this with false.
     */
    private fun showLoading(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.loadingIndicator)?.apply {
            visibility = if (isLoading) View.VISIBLE else View.GONE
        }

        findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            alpha = if (isLoading) 0.6f else 1.0f
        }
    }

    /**
     * Picks right-to-left or left-to-right from the translation for this whole view, and sets
     * tvUserName's text direction explicitly to match.
     */
    fun setLayoutDirection() {
        if (translation.isRTL()) {
            layoutDirection = LAYOUT_DIRECTION_RTL
            findViewById<TextView>(R.id.tvUserName).textDirection = TEXT_DIRECTION_RTL
        } else {
            layoutDirection = LAYOUT_DIRECTION_LTR
            findViewById<TextView>(R.id.tvUserName).textDirection = TEXT_DIRECTION_LTR
        }
    }
}
