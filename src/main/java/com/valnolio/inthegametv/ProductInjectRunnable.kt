/*
 * Runnable that shows an injected product on the listener's overlay as a "product" interaction,
 * reading it through a shared reference whose element and id must be non-null.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.InteractionOptions
import com.valnolio.inthegametv.network.Product
import kotlin.jvm.internal.Ref

internal class ProductInjectRunnable(
    private val listener: ProductSocketListener,
    private val product: Ref.ObjectRef<Product>,
    private val options: InteractionOptions
) : Runnable {
    override fun run() {
        listener.overlay.displayInteraction(product.element!!.id!!, "product", options)
    }
}
