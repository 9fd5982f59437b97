/*
 * Downloads fonts into the app cache directory and applies them to TextViews once they are ready.
 * One state flow maps each family name to its style and a LOADING, LOADED or ERROR state. loadFont
 * writes that map through updateFont, and applyFontWhenReady suspends on it until the named family
 * is LOADED, then sets the typeface from the cached file. prepareFont can start a load early on a
 * shared IO scope, so a later applyFont finds the entry present, skips loading and only waits.
 */
package com.valnolio.inthegametv.utils

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.valnolio.inthegametv.network.Font
import com.valnolio.inthegametv.network.FontFile
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSource
import okio.buffer
import okio.sink

object RemoteFontManager {

    // Callers also write RemoteFontManager.x(receiver, ...): these forward to the extensions below (JVM names kept apart).
    @JvmName("prepareFontOf") internal fun prepareFont(context: Context, font: Font?, baseUrl: String? = null) = context.prepareFont(font, baseUrl)
    @JvmName("applyFontOf") internal fun applyFont(view: TextView, lifecycleOwner: LifecycleOwner, fontFamilyName: String?, font: Font?, baseUrl: String? = null, resetIfNoFontAvailable: Boolean = false) = view.applyFont(lifecycleOwner, fontFamilyName, font, baseUrl, resetIfNoFontAvailable)
    @JvmName("applyFontOfAll") internal fun applyFont(views: List<TextView?>, lifecycleOwner: LifecycleOwner, fontFamilyName: String?, font: Font?, baseUrl: String? = null, resetIfNoFontAvailable: Boolean = false) = views.applyFont(lifecycleOwner, fontFamilyName, font, baseUrl, resetIfNoFontAvailable)

    /**
     * Pairs the style text from a font file with a Typeface flag. valueOfStyle matches exactly and
     * falls back to REGULAR, so "Italic" or "bold" both give REGULAR with Typeface.NORMAL.
     */
    enum class FontStyle(val style: String, val flag: Int) {
        REGULAR("Regular", Typeface.NORMAL),
        BOLD("Bold", Typeface.BOLD);
        companion object {
            fun valueOfStyle(style: String): FontStyle = values().find { it.style == style } ?: REGULAR
        }
    }

    data class FontFamily(val name: String, val style: FontStyle, val state: FontState)

    /**
     * LOADED carries the cache path that applyFontWhenReady reads the typeface from.
     */
    sealed class FontState {
        object LOADING : FontState()
        data class LOADED(val localPath: String) : FontState()
        object ERROR : FontState()
    }

    private const val TAG = "RemoteFontManager"
    /**
     * Holds an immutable map that is replaced as a whole on each change, so every update emits a
     * new snapshot to waiting collectors.
     */
    private val fonts = MutableStateFlow(emptyMap<String, FontFamily>())

    // independent scope executing font downloading to run in parallel with currently processing work it came from
    private val loadFontScope = CoroutineScope(Dispatchers.IO)

    /**
     * Returns at once; the check and load run on loadFontScope. A family already LOADING or LOADED
     * is skipped, while one in ERROR is loaded again.
     */
    internal fun Context.prepareFont(font: Font?, baseUrl: String? = null) {
        loadFontScope.launch {
            if (font != null && !font.isInvalid() && !hasFont(font.name.orEmpty())) {
                this@prepareFont.loadFont(font.name.orEmpty(), font, baseUrl)
            }
        }
    }

    // overload applying the font to every non-null view of the list
    internal fun List<TextView?>.applyFont(lifecycleOwner: LifecycleOwner, fontFamilyName: String?, font: Font?, baseUrl: String? = null, resetIfNoFontAvailable: Boolean = false) {
        filterNotNull().forEach {
            it.applyFont(lifecycleOwner, fontFamilyName, font, baseUrl, resetIfNoFontAvailable)
        }
    }

    internal fun TextView.applyFont(lifecycleOwner: LifecycleOwner, fontFamilyName: String?, font: Font?, baseUrl: String? = null, resetIfNoFontAvailable: Boolean = false) {
        // lifecycleScope cancels this when the owner is destroyed, and launchWhenCreated holds the
        // block until the owner reaches at least CREATED.
        lifecycleOwner.lifecycleScope.launchWhenCreated {
            this@applyFont.applyFont(fontFamilyName, font, baseUrl, resetIfNoFontAvailable)
        }
    }

    internal suspend fun TextView.applyFont(fontFamilyName: String?, font: Font?, baseUrl: String? = null, resetIfNoFontAvailable: Boolean = false) {
        // Without a name and a valid font nothing is loaded; the view is only reset when the
        // caller asks for it.
        if (!fontFamilyName.isNullOrEmpty() && font != null && !font.isInvalid()) {
            val textView = this
            coroutineScope {
                Log.v(TAG, "applyFont $fontFamilyName")
                // it will be only run if not yet available
                if (!hasFont(fontFamilyName)) {
                    // loadFont suspends until its download ends, so the entry is then LOADED or
                    // ERROR. After an ERROR, the wait below stays suspended until a later load of
                    // the same name succeeds or the scope is cancelled.
                    textView.context.loadFont(fontFamilyName, font, baseUrl)
                }
                // it should be running in this coroutine scope (until result is obtained)
                // and it can't have its own scope, because its' result is needed for font set to work
                textView.applyFontWhenReady(fontFamilyName)
            }
        } else {
            if (resetIfNoFontAvailable) {
                resetFont()
            }
        }
    }

    // resets the view to its default typeface
    private fun TextView.resetFont() {
        Log.v(TAG, "resetFont, view id's $id")
        // A null typeface puts the TextView back on its default font.
        typeface = null
    }

    suspend fun TextView.applyFontWhenReady(fontFamilyName: String) {
        Log.v(TAG, "applyFontWhenReady $fontFamilyName")
        // The state flow hands its current value to a new collector first, so an already LOADED
        // family is applied at once. mapNotNull drops snapshots where the family is missing or not
        // yet LOADED, and take(1) ends the collection after the first hit, so the typeface is set
        // only once.
        fonts
            .mapNotNull {
                val font = it[fontFamilyName]
                val fontState = font?.state
                if (font != null && fontState is FontState.LOADED) {
                    fontState.localPath to font.style
                } else null
            }
            .take(1) // getting first, so only once
            .collect {
                val (path, style) = it
                Log.v(TAG, "applyFontWhenReady $fontFamilyName $path $style")
                // The style flag is passed as well, so a BOLD entry asks for bold styling on top
                // of the loaded typeface.
                setTypeface(Typeface.createFromFile(File(path)), style.flag)
            }
    }

    suspend fun Context.loadFont(fontFamilyName: String, font: Font, baseUrl: String? = null) {
        Log.d(TAG, "loadFont $fontFamilyName")
        // Only the first file is used. With no files the method returns before any state is
        // written, so hasFont stays false.
        val fontFile = font.files?.firstOrNull() ?: return
        var fontFamily = FontFamily(fontFamilyName, FontStyle.valueOfStyle(fontFile.style), FontState.LOADING)
        // Recording LOADING first makes hasFont true, so overlapping prepareFont or applyFont
        // calls skip their own load and just wait on the flow.
        updateFont(fontFamilyName, fontFamily)
        val fontLocalFile = File(cacheDir, fontFamilyName)
        // The file name comes from the family name. A name such as "../x" would resolve outside
        // cacheDir, so it is marked ERROR and nothing is written.
        if (!isInsideDirectory(cacheDir, fontLocalFile)) {
            Log.d(TAG, "loadFont $fontFamilyName path outside of cache directory")
            updateFont(fontFamilyName, fontFamily.copy(state = FontState.ERROR))
            return
        }
        val fontLocalPath = fontLocalFile.path

        // A cached file from an earlier run is reused without downloading and without checking its
        // contents.
        val fileExists = File(fontLocalPath).exists()
        if (fileExists) {
            fontFamily = fontFamily.copy(state = FontState.LOADED(fontLocalPath))
            updateFont(fontFamilyName, fontFamily)
            Log.d(TAG, "loadFont $fontFamilyName loaded local copy $fontLocalPath")
        } else {
            val isLoaded = loadFontInternal(fontFile, fontLocalPath, baseUrl)
            Log.d(TAG, "loadFont $fontFamilyName is loaded $isLoaded")
            val state = if (isLoaded) FontState.LOADED(fontLocalPath) else FontState.ERROR
            fontFamily = fontFamily.copy(state = state)
            updateFont(fontFamilyName, fontFamily)
        }
    }


    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        // Kotlin's File.startsWith compares whole path components, so "/data/cache2/f" is not
        // inside "/data/cache".
        return file.canonicalFile.startsWith(baseDir.canonicalFile)
    }

    private fun updateFont(fontFamilyName: String, fontEntry: FontFamily) {
        // The read, copy and write of the map must not interleave, or two IO threads could each
        // drop the other's entry.
        synchronized(fonts) {
            val fontsMap = fonts.value.toMutableMap()
            fontsMap[fontFamilyName] = fontEntry
            fonts.value = fontsMap
        }
        Log.v(TAG, "updateFont $fontFamilyName entry $fontEntry")
    }

    fun hasFont(fontFamilyName: String): Boolean {
        val existedFont = fonts.value[fontFamilyName]
        // ERROR counts as absent so that callers try the load again.
        return existedFont != null && existedFont.state != FontState.ERROR
    }

    private suspend fun loadFontInternal(fontFile: FontFile, fontLocalPath: String, baseUrl: String? = null): Boolean {
        return withContext(Dispatchers.IO) {
            Log.d(TAG, "loadFontInternal $fontFile $fontLocalPath")
            val client = OkHttpClient()
            val request: Request = Request.Builder()
                .url(prepareFontUrl(fontFile.path, baseUrl))
                .build()
            Log.d(TAG, "loadFontInternal request [$request]")
            // use closes the response. A non-2xx code, a missing body or a failed download (whose
            // partial file is deleted) returns false, which loadFont records as ERROR.
            try {
                client.newCall(request).execute().use { response: Response ->
                    // Read data from the response
                    val source: BufferedSource? = response.body?.source()
                    // isSuccessful means a 2xx code, and a missing body is treated like an error.
                    if (response.isSuccessful && source != null) {
                        Log.d(TAG, "loadFontInternal loaded, saving to $fontLocalPath")
                        val fileSink = File(fontLocalPath).sink().buffer()
                        // writeAll copies the whole body into the file, and use closes the file
                        // sink even if the copy throws.
                        fileSink.use { it.writeAll(source) }
                        response.body?.close()
                        true
                    } else {
                        Log.d(TAG, "loadFontInternal error ${response.code}")
                        false
                    }
                }
            } catch (e: IOException) {
                Log.d(TAG, "loadFontInternal failed ${e.message}")
                // Removes any partial file so that a later loadFont does not take it for a
                // finished cached copy.
                File(fontLocalPath).delete()
                false
            }
        }
    }

    fun prepareFontUrl(fontPath: String, baseUrl: String? = null): String {
        // Only one trailing backslash is removed before joining without a separator. For example,
        // "root\" with "/f.ttf" gives "root/f.ttf", and a null base gives the path alone.
        val base = baseUrl?.removeSuffix("\\").orEmpty()
        return "${base}$fontPath"
    }
}
