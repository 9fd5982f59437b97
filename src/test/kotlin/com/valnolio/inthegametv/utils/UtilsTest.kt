/*
 * Robolectric tests that check, against a real application context, translation lookup, the
 * overlay's close and sign-out state, input validation, point and hour formatting, and splitting a
 * sprite strip. Channel text is added through static calls before a Translation is built, so it is
 * shared across instances. ITGPreferences and ITGSettings objects built from the same context see
 * the same stored values.
 */
package com.valnolio.inthegametv.utils

import android.graphics.Bitmap
import org.robolectric.RuntimeEnvironment
import com.valnolio.inthegametv.ITGPreferences
import com.valnolio.inthegametv.ITGSettings
import com.valnolio.inthegametv.network.CloseOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun translationTakesTheChannelTextThenTheBundledStringThenNothing() {
        Translation.addContent("""{"sideMenu_shop":"Boutique","predictions_number_pts":"{{points}} pts!"}""")
        // Text that is not JSON is ignored: the channel text added just before still resolves on
        // the next lines.
        Translation.addContent("not json")
        val translation = Translation(context)
        assertEquals("Boutique", translation.translate(Translation.SIDEMENU_SHOP))
        // With no channel text for this key, the bundled string is returned, and an unknown key
        // gives an empty string.
        assertEquals("Chat", translation.translate(Translation.SIDEMENU_CHAT_TITLE))
        assertEquals("", translation.translate("no_such_key"))
        // The {{points}} placeholder in the channel text is replaced by the value given for
        // POINTS.
        assertEquals("5 pts!", translation.translate(Translation.PREDICTION_PTS, mapOf(TranslationKey.POINTS to "5")))
        assertEquals("Rank 3", translation.translate(Translation.SIDEMENU_RANK, mapOf(TranslationKey.NUMBER to "3")))
        Translation.addContent("{}")
    }

    @Test
    fun closingForEightHoursKeepsTheOverlayClosedUntilThen() {
        val preferences = ITGPreferences(context)
        val before = System.currentTimeMillis()
        assertTrue(preferences.setClosed(CloseOption.EIGHT_HOURS))
        assertTrue(preferences.isClosed)
        // 28,800,000 ms is eight hours, and the 5,000 ms margin allows for time passing between
        // the two clock reads.
        assertTrue(preferences.getClosedTimestamp() - before in 28_800_000L..28_800_000L + 5_000)
        assertEquals(CloseOption.EIGHT_HOURS, preferences.getCloseOption())

        // setClosed returns whether the overlay ends up closed, and NEXT reopens it.
        assertFalse(preferences.setClosed(CloseOption.NEXT))
        assertFalse(preferences.isClosed)
        assertEquals(-1, preferences.incrementCloseCounter())
    }

    @Test
    fun signingOutClearsTokenPhoneCountryAndClosedState() {
        val preferences = ITGPreferences(context)
        preferences.setUserToken("token")
        preferences.phone = "0501234567"
        preferences.countryCode = "+972"
        preferences.setClosed(CloseOption.FOREVER)
        // Clearing through ITGSettings empties values that were set on a separate ITGPreferences
        // instance.
        ITGSettings(context).clearUserToken()
        assertNull(preferences.userToken)
        assertNull(preferences.phone)
        assertNull(preferences.countryCode)
        assertFalse(preferences.isClosed)
        // After sign-out the close counter counts from 1 again.
        assertEquals(1, preferences.incrementCloseCounter())
    }

    @Test
    fun usernameAndEmailRules() {
        // Two characters is too short and 31 is too long, and spaces are rejected while . _ - and
        // ' are allowed.
        assertFalse(ValidationUtils.isValidUsername("ab"))
        assertTrue(ValidationUtils.isValidUsername("a.b_c-d'e"))
        assertFalse(ValidationUtils.isValidUsername("a b"))
        assertFalse(ValidationUtils.isValidUsername("a".repeat(31)))
        assertTrue(ValidationUtils.isValidEmail(""))
        assertTrue(ValidationUtils.isValidEmail("viewer@example.com"))
        assertFalse(ValidationUtils.isValidEmail("viewer@"))
        // An empty email is accepted, but a 52-character address is rejected.
        assertFalse(ValidationUtils.isValidEmail("a".repeat(40) + "@example.com"))
    }

    @Test
    fun pointsHoursAndSpriteStrips() {
        // 9999.7 loses its fraction rather than rounding up, while 12,500 rounds up to 13K.
        assertEquals("9999", PointUtils.formatPoints(9999.7))
        assertEquals("13K", PointUtils.formatPoints(12500.0))
        // 5,400,000 ms is 1.5 hours and gives 2, and zero still gives 1.
        assertEquals(2L, DateUtils.millisToHours(5_400_000L))
        assertEquals(1L, DateUtils.millisToHours(0L))

        val strip = Bitmap.createBitmap(330, 100, Bitmap.Config.ARGB_8888)
        with(SpriteUtils) {
            // A 330-pixel-wide strip cut into 100-pixel frames gives 3 frames, and the leftover 30
            // pixels are dropped.
            val frames = strip.splitImage(100, 5, 100)
            assertEquals(3, frames.size)
            assertEquals(100, frames[0].width)
            val kept = frames.toMutableList()
            // recycleSprites both recycles each bitmap and empties the list it is given.
            recycleSprites(kept)
            assertTrue(kept.isEmpty() && frames[0].isRecycled)
        }
    }
}
