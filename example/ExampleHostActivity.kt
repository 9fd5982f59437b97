// The start: a short example host app. It plays a stand-in video, lays ITGOverlayView over it,
// starts the stand-ins for the backend and Pusher (stubs/) on loopback and loads their channel,
// reports the video time as a player would, forwards keys and back presses, and answers the
// overlay's requests. ExampleRun runs it under Robolectric.
package example

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.valnolio.inthegametv.ITGOverlayView
import com.valnolio.inthegametv.network.CloseOption
import com.valnolio.inthegametv.network.ITGEnvironment
import stubs.BackendStub

/**
 * Implements the overlay's listener, so the overlay pauses, plays, resizes and focuses the video
 * and asks for the video time through these callbacks.
 */
class ExampleHostActivity : Activity(), ITGOverlayView.ITGOverlayListener {
    lateinit var backend: BackendStub
    lateinit var overlay: ITGOverlayView
    private lateinit var video: TextView
    private val handler = Handler(Looper.getMainLooper())
    var videoTimeMs = 0L
        private set
    private var playing = true
    private var lastTick = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before the overlay loads, because load reads the backend's URLs, channel and
        // port.
        backend = BackendStub().start()
        video = TextView(this).apply {
            setBackgroundColor(Color.rgb(20, 40, 70)); setTextColor(Color.WHITE); gravity = Gravity.CENTER; textSize = 24f
        }
        overlay = ITGOverlayView(this)
        setContentView(FrameLayout(this).apply { addView(video); addView(this@ExampleHostActivity.overlay) })
        // The listener is assigned before load is called.
        overlay.listener = this
        overlay.load(
            backend.channelId, backend.broadcaster,
            ITGEnvironment(backend.apiBaseURL, backend.resourceBaseURL, "local-key", "local", backend.envName,
                backend.channelsBaseURL, "127.0.0.1", backend.pusher.port),
            "en", "viewer-7", "Tal"
        )
        // Set just before the first tick is posted, so the first elapsed interval starts here.
        lastTick = SystemClock.uptimeMillis()
        handler.post(player)
    }

    // The stand-in player: its clock runs while playing. Like a player's play event, the time is
    // reported when playback starts or resumes and whenever the overlay asks for it.
    private val player = object : Runnable {
        // Adds wall time since the last tick only while playing, so a pause freezes videoTimeMs.
        // Example: 125000 ms is shown as "video 2:05", from 125000 / 60000 = 2 and 125 % 60 = 5.
        override fun run() {
            val now = SystemClock.uptimeMillis()
            if (playing) videoTimeMs += now - lastTick
            lastTick = now
            video.text = "video %d:%02d%s".format(videoTimeMs / 60_000, videoTimeMs / 1000 % 60, if (playing) "" else " (paused)")
            handler.postDelayed(this, 500)
        }
    }

    /**
     * The overlay's onStart runs after the activity's, and its onStop runs before the activity's.
     */
    override fun onStart() { super.onStart(); overlay.onStart() }
    override fun onStop() { overlay.onStop(); super.onStop() }
    /**
     * Removing the callback ends the repeating tick before the backend is stopped.
     */
    override fun onDestroy() { handler.removeCallbacks(player); backend.stop(); super.onDestroy() }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events go to the overlay; every key still continues through normal
        // dispatch, and the activity's result is returned.
        if (event.action == KeyEvent.ACTION_DOWN) overlay.receivedKeyEvent(event)
        return super.dispatchKeyEvent(event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The overlay sees the back press first, and the activity handles it only when the overlay
        // returns false.
        if (!overlay.handleBackPressIfNeeded()) super.onBackPressed()
    }

    override fun overlayRequestedPause() { playing = false; overlay.videoPaused() }
    /**
     * Resuming play also sends the current video time.
     */
    override fun overlayRequestedPlay() { playing = true; overlay.videoPlaying(videoTimeMs) }
    override fun overlayRequestedFocus(focusView: View) { focusView.requestFocus() }
    override fun overlayReleasedFocus(popMessage: Boolean) { video.requestFocus() }
    /**
     * The width is multiplied by the screen density, e.g. 240 at density 2 gives 480 px, while
     * resizing the height takes its value as given.
     */
    override fun overlayResizeVideoWidth(activityWidth: Float) { resize(width = (activityWidth * resources.displayMetrics.density).toInt()) }
    override fun overlayResetVideoWidth() { resize(width = 0) }
    override fun overlayResizeVideoHeight(activityHeight: Float) { resize(height = activityHeight.toInt()) }
    override fun overlayResetVideoHeight() { resize(height = 0) }
    override fun overlayClickedUserArea() { Log.i(TAG, "user area") }
    override fun overlayClosedByUser(type: CloseOption, timestamp: Long) { Log.i(TAG, "closed by the viewer: $type") }
    override fun overlayDidShowSidebar() {}
    override fun overlayDidHideSidebar() {}
    override fun overlayDidTapVideo() {}
    override fun overlayRequestedVideoTime() { overlay.videoPlaying(videoTimeMs) }
    override fun overlayRequestedPortraitTopGap(): Int = 0

    // The video gives up the sidebar's width at the end and the slip's height at the bottom.
    private var videoWidthGap = 0
    private var videoHeightGap = 0
    /**
     * Each argument defaults to the stored gap, so changing one side keeps the other. Example:
     * resize(height = 90) after a width of 480 leaves the end margin at 480. The cast holds
     * because video sits in a FrameLayout.
     */
    private fun resize(width: Int = videoWidthGap, height: Int = videoHeightGap) {
        videoWidthGap = width
        videoHeightGap = height
        video.layoutParams = (video.layoutParams as FrameLayout.LayoutParams).apply { setMargins(0, 0, width, height) }
    }

    companion object {
        private const val TAG = "ExampleHost"
    }
}
