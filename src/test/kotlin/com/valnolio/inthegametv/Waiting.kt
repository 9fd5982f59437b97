/*
 * Polls a condition in 20 ms steps, idling the main looper and sleeping on each step, until the
 * condition holds or the deadline passes.
 */
package com.valnolio.inthegametv

import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Waits for what the SDK does on its own threads and the main looper: the looper's clock moves
 * with real time, so delayed steps (animations, auto-close) run too.
 */
fun waitFor(millis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!condition() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
    // One last check, so that success on the final step still passes.
    assertTrue("timed out", condition())
}
