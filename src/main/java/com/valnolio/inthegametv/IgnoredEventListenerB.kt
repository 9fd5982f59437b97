/*
 * A second socket listener that takes any arguments and does nothing with them.
 */
package com.valnolio.inthegametv

import io.socket.emitter.Emitter

internal object IgnoredEventListenerB : Emitter.Listener {
    override fun call(vararg args: Any?) {
        //Ignored
    }
}
