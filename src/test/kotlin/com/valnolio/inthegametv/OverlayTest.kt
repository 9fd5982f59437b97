/*
 * Robolectric tests that drive an ITGOverlayView against a local backend started from a channel
 * file. They check that the video time brings up a poll slip, that answering earns credits, that
 * back and repeated closes lead to the close options, and that a channel position switches the
 * layout to right-to-left. They also check that the not-enough-points notice removes itself and
 * that the menu opens a sidebar page. Every test starts from load(), which attaches the overlay to
 * a new activity and waits until it has loaded. The tests mix real waits with
 * ShadowLooper.idleMainLooper() calls that run the main looper's queued work.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGPollAnswerView
import com.valnolio.inthegametv.interaction.ITGPollView
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.ITGEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.BackendStub

/**
 * Every test here runs on a 960 by 540 dp landscape screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class OverlayTest {
    private lateinit var backend: BackendStub
    private lateinit var overlay: ITGOverlayView
    /**
     * Holds, in order, the listener callbacks that the tests assert on: "pause", "play" and
     * "closed <option>".
     */
    private val calls = mutableListOf<String>()

    /**
     * Only pause, play and the user's close are recorded. The other callbacks do nothing, and the
     * portrait top gap is reported as 0.
     */
    private val host = object : ITGOverlayView.ITGOverlayListener {
        override fun overlayRequestedPause() { calls += "pause" }
        override fun overlayRequestedPlay() { calls += "play" }
        override fun overlayRequestedFocus(focusView: View) {}
        override fun overlayReleasedFocus(popMessage: Boolean) {}
        override fun overlayResizeVideoWidth(activityWidth: Float) {}
        override fun overlayResetVideoWidth() {}
        override fun overlayResizeVideoHeight(activityHeight: Float) {}
        override fun overlayResetVideoHeight() {}
        override fun overlayClickedUserArea() {}
        override fun overlayClosedByUser(type: CloseOption, timestamp: Long) { calls += "closed $type" }
        override fun overlayDidShowSidebar() {}
        override fun overlayDidHideSidebar() {}
        override fun overlayDidTapVideo() {}
        override fun overlayRequestedVideoTime() {}
        override fun overlayRequestedPortraitTopGap(): Int = 0
    }

    @Before
    fun load() {
        // Setting up PicassoProvider gives Picasso a context in the Robolectric run, so the
        // Picasso.get() calls made by the overlay's views can succeed.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Picasso.get()
        // without the live events, whose clock runs from the subscription
        backend = BackendStub(BackendStub.loadChannel().apply { remove("liveEvents") }).start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        overlay = ITGOverlayView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(this@OverlayTest.overlay) })
        overlay.listener = host
        // Every URL, the API key and the pusher port point the overlay at the local backend.
        overlay.load(backend.channelId, backend.broadcaster, ITGEnvironment(backend.apiBaseURL, backend.resourceBaseURL, "local-key",
            "local", backend.envName, backend.channelsBaseURL, "127.0.0.1", backend.pusher.port), "en")
        // Setup finishes only once the menu button is visible, and the tests take this as the
        // overlay having loaded its channel.
        waitFor { overlay.findViewById<ImageButton>(R.id.openMenuButton).visibility == View.VISIBLE }
    }

    @After
    fun stop() = backend.stop()

    /**
     * Returns the first child of the overlay's container, or null when it is empty. The tests
     * treat it as the slip currently on screen.
     */
    private fun slip() = overlay.findViewById<LinearLayout>(R.id.container).children.firstOrNull()

    @Test
    fun aClockShowsItsPollWhenTheVideoReachesItAndTheAnswerEarnsPoints() {
        overlay.videoPlaying(3_000)
        Thread.sleep(1_000)
        ShadowLooper.idleMainLooper()
        // Right after the video time is reported, no slip is shown yet, even after a one-second
        // sleep and a looper idle. The poll appears only after the wait below.
        assertNull(slip())
        waitFor { slip() is ITGPollView }
        val poll = slip() as ITGPollView
        assertEquals("Who plays better tonight?", poll.findViewById<TextView>(R.id.tvQuestion).text.toString())
        // the clock is no pause clock, so the video plays on
        assertFalse(calls.contains("pause"))
        // the slip's view is counted for the clock that showed it
        waitFor { backend.analytics.any { it["source"]?.asString == "clock" && it["source_id"]?.asString == "poll-1" } }

        // The credits are read before answering, so the wait below checks for an increase rather
        // than a fixed value.
        val credits = overlay.getCurrentPointsInfo().creditPoints
        // Clicks the first answer view in the poll. The backend then stores "Red team" for poll-1
        // under the viewer's token.
        poll.findViewById<LinearLayout>(R.id.container).children.filterIsInstance<ITGPollAnswerView>().first()
            .findViewById<Button>(R.id.answerButton).performClick()
        waitFor { overlay.getCurrentPointsInfo().creditPoints > credits }
        assertEquals("Red team", backend.user(overlay.preferences.getUserToken()!!)["polls"].asJsonObject["poll-1"].asString)
        // the answer's level (a UserLevel object) keeps the viewer at level 1
        assertEquals(1, overlay.getCurrentPointsInfo().level)
        // the design's timer sprite was cut into its frames before the overlay started
        assertEquals(10, overlay.timerSlices.size)
    }

    @Test
    fun theVideoUrlOfAnUnknownChannelIsMissing() {
        val environment = ITGEnvironment(backend.apiBaseURL, backend.resourceBaseURL, "local-key", "local", backend.envName)
        val answers = mutableListOf<Pair<String?, Throwable?>>()
        // The two lookups run together and their callbacks can come back in either order. The
        // answers are therefore told apart by whether an error is present, not by their position
        // in the list.
        ITGTools.getVideoURL("no-such-channel", backend.broadcaster, environment) { url, error -> answers += url to error }
        ITGTools.getVideoURL(backend.channelId, backend.broadcaster, environment) { url, error -> answers += url to error }
        waitFor { answers.size == 2 }
        assertNull(answers.first { it.second != null }.first)
        assertEquals("404", answers.first { it.second != null }.second?.message)
        assertEquals(1, answers.count { it.first != null })
    }

    @Test
    fun backClosesTheSlipAndRepeatedClosesOfferTheCloseOptions() {
        overlay.videoPlaying(3_500)
        waitFor { slip() is ITGPollView }
        // back closes the open layers from the top (the menu, if open), then the slip
        repeat(3) { if (overlay.isDisplayingInteraction()) assertTrue(overlay.handleBackPressIfNeeded()); ShadowLooper.idleMainLooper() }
        waitFor { slip() == null }

        // Each round reports a video time, 13_500 on even rounds and 3_500 on odd ones. For
        // example, a trigger of 3 gives 13_500, 3_500, 13_500. Each round then closes the poll
        // that appears.
        repeat(overlay.closePopupTrigger) { round ->
            overlay.videoPlaying(if (round % 2 == 0) 13_500 else 3_500)
            waitFor { slip() is ITGPollView }
            slip()!!.findViewById<TextView>(R.id.closeButton).performClick()
            // After a close, either no slip or the close options view may follow, so the wait
            // accepts both.
            waitFor { slip() == null || slip() is ITGCloseOptionsView }
        }
        waitFor { slip() is ITGCloseOptionsView }
        (slip() as ITGCloseOptionsView).answerViews[1].findViewById<Button>(R.id.answerButton).performClick()
        // The second close option reports EIGHT_HOURS to the host and marks the overlay as closed
        // in its preferences.
        waitFor { calls.contains("closed EIGHT_HOURS") }
        assertTrue(overlay.preferences.isClosed)
        assertFalse(overlay.isDisplayingInteraction())
    }

    @Test
    fun aChannelAtPositionZeroIsShownRightToLeft() {
        // RTL is global state, so the test first checks that it starts off.
        assertFalse(com.valnolio.inthegametv.utils.Translation.isRTL())
        val rtl = BackendStub(BackendStub.loadChannel().apply { getAsJsonObject("streamerInfo").addProperty("position", 0) }).start()
        try {
            overlay.load(rtl.channelId, rtl.broadcaster, ITGEnvironment(rtl.apiBaseURL, rtl.resourceBaseURL, "local-key", "local", rtl.envName, rtl.channelsBaseURL))
            waitFor { com.valnolio.inthegametv.utils.Translation.isRTL() }
            // the host declares supportsRtl, so the SDK's views are laid out right to left
            val options = com.valnolio.inthegametv.interaction.ITGCloseOptionsView(overlay.context, false).apply { setLayoutDirection() }
            assertEquals(android.view.View.LAYOUT_DIRECTION_RTL, options.layoutDirection)
        } finally {
            // RTL is reset in finally so that a failure here cannot leave later tests laid out
            // right to left.
            com.valnolio.inthegametv.utils.Translation.setRTL(false)
            rtl.stop()
        }
    }

    @Test
    fun theNotEnoughPointsNoticeClosesItselfAfterTenSeconds() {
        overlay.showNotEnoughPoints()
        val notices = overlay.findViewById<LinearLayout>(R.id.noticeContainer)
        assertTrue(notices.getChildAt(0) is com.valnolio.inthegametv.interaction.ITGNotEnoughPoints)
        // After 9 seconds the notice is still there, and after 2 more, 11 in all, it has been
        // removed. This brackets the ten-second limit.
        ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(1, notices.childCount)
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(0, notices.childCount)
    }

    @Test
    fun theMenuButtonOpensTheMenuAndAnItemOpensItsPage() {
        overlay.findViewById<ImageButton>(R.id.openMenuButton).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(overlay.isMenuVisible())
        overlay.didSelectMenuItem(com.valnolio.inthegametv.menu.ITGMenuItem.LEADERBOARD)
        val sidebar = overlay.findViewById<com.valnolio.inthegametv.menu.ITGSidebar>(R.id.sidebar)
        // The page counts as open only once the sidebar's current view is actually shown on
        // screen.
        waitFor { sidebar.current?.isShown == true }
        assertEquals(com.valnolio.inthegametv.menu.ITGMenuItem.LEADERBOARD, overlay.currentSidebarPage())
    }
}
