/*
 * Handles wiki injection events. It decodes the payload's "wiki" object and drops events not
 * flagged for smart TV. It stores the wiki in overlay.wikis, replacing any entry with the same id,
 * and checks injectionLogs for a repeat. Otherwise it calls displayInteraction with module "wiki"
 * on the UI thread.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import io.socket.emitter.Emitter
import org.json.JSONObject
import com.valnolio.inthegametv.network.InjectionLog
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Wiki

internal class ITGOverlayViewWikiListener (private var overlay: ITGOverlayView) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        Log.d("ITG", "Injecting wiki")
        val data = (args.getOrNull(0) as? JSONObject) ?: return
        val wikiJson = data.optJSONObject("wiki").toString()
        val gson = Gson()
        val wiki = gson.fromJson(wikiJson, Wiki::class.java) ?: return
        if(!data.optBoolean("smartTV") ?: false ) return
        val close_post_interaction = data.optBoolean("close_post_interaction")
        val timeToStay = data.optInt("timeToStay", 30)
        val options = InteractionOptions(timeToStay, false, close_post_interaction, false, null)
        // Unlike ratings, there are no statistics to carry over, so a wiki with the same id is
        // simply overwritten.
        val index = this@ITGOverlayViewWikiListener.overlay.wikis.indexOfFirst{ it.id == wiki.id }
        if(index >= 0) {
            if (index < this@ITGOverlayViewWikiListener.overlay.wikis.size) {
                this@ITGOverlayViewWikiListener.overlay.wikis[index] = wiki
            }
            else {
                this@ITGOverlayViewWikiListener.overlay.wikis.add(wiki)
            }
        }
        else {
            this@ITGOverlayViewWikiListener.overlay.wikis.add(wiki)
        }
        // The list is updated before this check, so a repeated event still refreshes the stored
        // wiki and then stops here.
        val injectionLog = InjectionLog(wiki.id, data.optLong("starting_time"))
        if(this@ITGOverlayViewWikiListener.overlay.injectionLogs.any{it.matches(injectionLog)}) return
        this@ITGOverlayViewWikiListener.overlay.injectionLogs.add(injectionLog)
        (this.overlay.context as? Activity)?.runOnUiThread {
            this@ITGOverlayViewWikiListener.overlay.run {
                this.displayInteraction(wiki.id, "wiki", options)
            }
        }
    }
}
