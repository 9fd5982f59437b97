// Runs the example host under Robolectric (the host here): about two minutes of video in which the
// channel of the stand-ins brings each kind of slip and live event. A scripted viewer answers the
// slips, buys by SMS, opens the menu pages and the user area. Every change on screen is printed,
// and a picture of it is written to target/example/screen-NN.png.
package example

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.test.platform.app.InstrumentationRegistry
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import com.valnolio.inthegametv.R
import com.valnolio.inthegametv.interaction.ITGCloseOptionsView
import com.valnolio.inthegametv.interaction.ITGInteraction
import com.valnolio.inthegametv.interaction.ITGPersonalAreaView
import com.valnolio.inthegametv.interaction.ITGPollView
import com.valnolio.inthegametv.interaction.ITGProductView
import com.valnolio.inthegametv.interaction.ITGRatingView
import com.valnolio.inthegametv.interaction.ITGTriviaView
import com.valnolio.inthegametv.menu.ITGSidebar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs as a JUnit test under RobolectricTestRunner on a 960 by 540 dp landscape screen with native
 * graphics, so drawn bitmaps hold real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun run() {
        // Picasso.get() takes its context from PicassoProvider, so the provider is created first.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Picasso.get()
        // Built without lifecycle calls, so the UI mode and touch mode can be set before setup
        // runs onCreate.
        val controller = Robolectric.buildActivity(ExampleHostActivity::class.java)
        // a TV: the slips' SMS purchase and QR user area are the TV paths
        shadowOf(controller.get().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // a remote has no touch screen: the window stays out of touch mode, so focus can move
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val host = controller.setup().get()
        host.overlay.closePopupTrigger = 1
        // Run length in seconds from the example.seconds system property, 128 by default; a
        // non-numeric value throws.
        val seconds = System.getProperty("example.seconds", "128").toInt()
        var shown = ""
        var kinds = ""
        var shots = 0
        var frame: Bitmap? = null
        val done = mutableSetOf<String>()
        // The loop ends by wall time, not video time, so pauses shorten the video that is covered.
        val end = System.currentTimeMillis() + seconds * 1000L
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            // the main looper's clock (the video's) keeps pace with real time (the overlay's timers)
            val now = System.currentTimeMillis()
            // Advances the main looper by exactly the real time that passed, so posted work such
            // as the player tick runs on schedule.
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS)
            last = now
            // a frame, as a device draws one on every tick: animations advance, removed views leave
            frame = draw(host.window.decorView, frame)
            val screen = describe(host)
            // An unchanged screen prints nothing.
            if (screen != shown) {
                shown = screen
                println("[video %5.1f s] %s".format(host.videoTimeMs / 1000.0, screen))
                // a picture each time what is on screen changes kind, or the viewer asks for one
                val now = Regex("(slip|notice|popup|sidebar) (\\w+)|menu|\\[promotion]").findAll(screen).joinToString { it.value }
                // shots is incremented first, so pictures are numbered from 01.
                if (now != kinds || snap) { kinds = now; snap = false; picture(frame, ++shots) }
            }
            act(host, done)
        }
        println("stand-in backend: analytics events ${host.backend.analytics.size}, SMS purchases ${host.backend.purchases}, chat ${host.backend.chat.size}")
        // Drives the activity through pause, stop and destroy, and onDestroy stops the backend.
        controller.pause().stop().destroy()
    }

    /**
     * Set by act so the next change on screen makes a picture even if the kinds stay the same.
     */
    private var snap = false

    // The viewer: answers each kind of slip once, closes the rating to see the close options,
    // buys the product by SMS, then opens the menu pages and the user area.
    private fun act(host: ExampleHostActivity, done: MutableSet<String>) {
        val overlay = host.overlay
        val slip = overlay.findViewById<LinearLayout>(R.id.container).children.firstOrNull()
        val popup = overlay.findViewById<LinearLayout>(R.id.popupContainer).children.firstOrNull()
        fun once(key: String, action: () -> Unit) { if (done.add(key)) action() }
        fun click(view: View?, id: Int) { view?.findViewById<View>(id)?.performClick() }
        // Answer rows are the container's children that hold an answerButton.
        fun answers(view: View) = view.findViewById<ViewGroup>(R.id.container).children.filter { it.findViewById<View>(R.id.answerButton) != null }.toList()
        when {
            // Once the SMS step has run and the backend holds a purchase, back closes the popup.
            popup is ITGPersonalAreaView && "sms" in done && host.backend.purchases.isNotEmpty() -> once("sms sent") { host.onBackPressed() }
            popup is ITGPersonalAreaView -> once("sms") {
                // the remote: the D-pad to each key of the number, the centre key to press it
                "5551234567".forEach { remote(host, it) }
                println("  typed ${popup.findViewById<TextView>(R.id.tvPhone).text} with the D-pad and the centre key")
                snap = true
                click(popup, R.id.buttonSend)
            }
            slip is ITGPollView && slip.findViewById<TextView>(R.id.tvQuestion).text.startsWith("Who wins") -> once("prediction") {
                // the remote: up twice on the focused wager raises it by two steps of 10
                click(answers(slip).last(), R.id.answerButton)
                ShadowLooper.idleMainLooper()
                // Sent through the activity's dispatchKeyEvent, so the overlay receives it as
                // well.
                repeat(2) { host.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)) }
                println("  wager ${slip.findViewById<TextView>(R.id.wagerValueButton).text} after D-pad up twice")
                click(slip, R.id.wagerSubmitButton)
            }
            // Keyed by question text, so each different poll is answered once, always with its
            // first answer.
            slip is ITGPollView -> once("poll " + slip.findViewById<TextView>(R.id.tvQuestion).text) { click(answers(slip).first(), R.id.answerButton) }
            slip is ITGRatingView -> once("rating") { click(slip, R.id.closeButton) }
            slip is ITGCloseOptionsView -> once("close options") { click(slip.answerViews.first(), R.id.answerButton) }
            // Trivia is always answered with the second answer row.
            slip is ITGTriviaView -> once("trivia") { click(answers(slip)[1], R.id.answerButton) }
            slip is ITGProductView -> once("product") { click(slip, R.id.buyButton) }
        }
        // Menu steps go by whole seconds of video time, in windows at least two seconds wide, so
        // 100 ms ticks cannot step over them while the video plays.
        when (host.videoTimeMs / 1000) {
            in 82..84 -> once("account") { overlay.openAccount() }
            in 86..88 -> once("chat") { overlay.openChat() }
            in 90..92 -> once("predictions") { overlay.openPredictions() }
            in 94..95 -> once("user area") { overlay.closeSidebar(); overlay.userAreaTap() }
            in 97..98 -> once("back") { host.onBackPressed() }
        }
    }

    // Where each key sits on the keypad (row, column): 1 to 9 in rows of three, 0 under 8.
    private val keypad = "1234567890".mapIndexed { i, c -> c to if (c == '0') (3 to 1) else (i / 3 to i % 3) }.toMap()

    // A key of the remote goes in as a device's input does, through the window's input stages,
    // which move the focus on the D-pad and press the focused view with the centre key. They drop
    // keys for a window without the input focus, which a device gives its front window.
    private fun press(host: ExampleHostActivity, keyCode: Int) {
        // Gives the window focus only when it lacks it. Each key goes in as a down and then an up,
        // and the looper is idled after each so handling ends before the next event.
        val root = host.window.decorView.viewRootImpl
        if (!host.window.decorView.hasWindowFocus()) root.windowFocusChanged(true)
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            root.dispatchInputEvent(KeyEvent(action, keyCode))
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Moves the focus one key per step toward the digit, rows first and then columns, and presses
     * centre once it is there; after 8 moves without arriving it throws. Example: from 5 at (1,1)
     * to 9 at (2,2), it goes down to 8, right to 9, then centre.
     */
    private fun remote(host: ExampleHostActivity, digit: Char) {
        val to = keypad.getValue(digit)
        repeat(8) {
            val focused = host.window.decorView.findFocus() ?: error("nothing has the focus")
            // Reads the focused digit from the view's resource entry name without "pad"; single()
            // throws unless exactly one character remains, and getValue throws for a character not
            // on the keypad.
            val at = keypad.getValue(focused.resources.getResourceEntryName(focused.id).removePrefix("pad").single())
            press(host, when {
                to.first < at.first -> KeyEvent.KEYCODE_DPAD_UP
                to.first > at.first -> KeyEvent.KEYCODE_DPAD_DOWN
                to.second < at.second -> KeyEvent.KEYCODE_DPAD_LEFT
                to.second > at.second -> KeyEvent.KEYCODE_DPAD_RIGHT
                else -> return press(host, KeyEvent.KEYCODE_DPAD_CENTER)
            })
        }
        error("the D-pad did not reach $digit")
    }

    /**
     * Flattens visible text depth-first and skips the timerText and timerText2 views. A Button is
     * checked before the TextView branch, so its text is shown in brackets, blank button text
     * drops out, and an ImageButton always gives "".
     */
    private fun texts(view: View?): String = when {
        view == null || view.visibility != View.VISIBLE || view.id == R.id.timerText || view.id == R.id.timerText2 -> ""
        view is Button || view is ImageButton -> (view as? TextView)?.text?.toString()?.let { if (it.isBlank()) "" else "[$it]" } ?: ""
        view is TextView -> view.text.toString().trim().replace('\n', ' ')
        view is ViewGroup -> view.children.map { texts(it) }.filter { it.isNotBlank() }.joinToString(" ")
        else -> ""
    }

    /**
     * Joins the parts with " | " in a fixed order: slip, notice, popup, sidebar, menu. Empty
     * containers drop out, each part's text is cut to 160 characters, and an empty screen reads
     * "video only".
     */
    private fun describe(host: ExampleHostActivity): String {
        val overlay = host.overlay
        fun part(name: String, group: ViewGroup) = group.children.firstOrNull()?.let { "$name ${it.javaClass.simpleName}: ${texts(it).take(160)}" }
        val sidebar = overlay.findViewById<ITGSidebar>(R.id.sidebar)
        // the slip's face: the channel's font, once the overlay has fetched it and set it on the question
        val slip = overlay.findViewById<LinearLayout>(R.id.container).children.firstOrNull()
        // Set only when the cached font file exists and the question's typeface is not the
        // default.
        val font = File(host.cacheDir, "DejaVuSans").takeIf { it.isFile && slip?.findViewById<TextView>(R.id.tvQuestion)?.typeface.let { face -> face != null && face != Typeface.DEFAULT } }
        // the slip timer drawn from the sprite's frames
        val sprite = slip?.findViewById<ImageView>(R.id.ivTimer)?.drawable != null
        // a sponsor's banner that has come in on the slip
        val promotion = (slip as? ITGInteraction)?.promotionView?.isPromotionShown == true
        return listOfNotNull(
            part("slip", overlay.findViewById(R.id.container))?.let { it + (if (font != null) " [font ${font.name}]" else "") + (if (sprite) " [timer sprite]" else "") + (if (promotion) " [promotion]" else "") },
            part("notice", overlay.findViewById(R.id.noticeContainer)),
            part("popup", overlay.findViewById(R.id.popupContainer)),
            sidebar.current?.let { "sidebar ${sidebar.currentItem}: ${texts(it).take(160)}" },
            if (overlay.isMenuVisible()) "menu" else null
        ).joinToString(" | ").ifEmpty { "video only" }
    }

    // A device's frame sets the drawing time that animations read; a canvas of our own does not.
    private val attachInfo = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }
    /**
     * Private framework fields opened by reflection; draw writes the current uptime into the
     * view's attach info through them.
     */
    private val drawingTime = Class.forName("android.view.View\$AttachInfo").getDeclaredField("mDrawingTime").apply { isAccessible = true }

    /**
     * Reuses the earlier bitmap when its size still matches, otherwise allocates one of at least 1
     * by 1, and erases it to transparent before each draw.
     */
    private fun draw(view: View, reuse: Bitmap?): Bitmap {
        drawingTime.setLong(attachInfo.get(view), SystemClock.uptimeMillis())
        val bitmap = reuse?.takeIf { it.width == view.width && it.height == view.height }
            ?: Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Writes a lossless PNG under target/example relative to the working directory, creating the
     * folder first.
     */
    private fun picture(bitmap: Bitmap, index: Int) {
        val file = File("target/example/screen-%02d.png".format(index))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
