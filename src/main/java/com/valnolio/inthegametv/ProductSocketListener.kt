/*
 * Handles a product injection socket event by parsing the "product" object from the first JSON
 * argument with Gson. For smartTV events, it inserts the product into the overlay's product list
 * or replaces the entry with the same id. Each product id and starting time pair is logged, and an
 * event whose log matches an existing one is dropped. A new pair posts ProductInjectRunnable to
 * the UI thread when the overlay's context is an Activity.
 */
package com.valnolio.inthegametv

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import com.valnolio.inthegametv.network.InjectionLog
import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Product
import io.socket.emitter.Emitter
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ProductSocketListener(internal val overlay: ITGOverlayView) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        Log.d("ITG", "Injecting product")
        val json = args.firstOrNull() as? JSONObject
        json?.let {
            val productAsJsonString = it.optJSONObject("product").toString()
            productAsJsonString?.let {
                val gson = Gson()
                val product = Ref.ObjectRef<Product>()
                product.element = gson.fromJson(productAsJsonString, Product::class.java)
                if (product.element != null) {
                    val smartTV = json.optBoolean("smartTV")

                    if (smartTV) {
                        val autoclose = json.optBoolean("close_post_interaction")
                        // Display time defaults to 30 when the event has no timeToStay, and a
                        // missing close_post_interaction flag reads as false.
                        val timeToStay = json.optInt("timeToStay", 30)
                        val options = InteractionOptions(
                            timeToStay,
                            false,
                            autoclose,
                            false,
                            null
                        )
                        // Example: an incoming product whose id matches the entry at index 2
                        // replaces that entry; no match gives -1, and the product is appended.
                        val productIndex: Int =
                            overlay.products.indexOfFirst { gd -> gd.id == product.element!!.id }
                        if (productIndex >= 0) {
                            if (productIndex < overlay.products.size) {
                                overlay.products[productIndex] = product.element!!
                            } else {
                                overlay.products.add(product.element!!)
                            }
                        } else {
                            overlay.products.add(product.element!!)
                        }
                        // A missing starting_time reads as 0.
                        val startingTime = json.optLong("starting_time")
                        val injectionLog = InjectionLog(product.element!!.id!!, startingTime)
                        if (!overlay.injectionLogs.any { il -> il.matches(injectionLog) }) {
                            overlay.injectionLogs.add(injectionLog)
                            val activityContext = overlay.context as? Activity
                            activityContext?.runOnUiThread(ProductInjectRunnable(this, product, options))
                        }
                    }
                }
            }
        }
    }
}
