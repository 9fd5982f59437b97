/*
 * Socket event listener that ignores every event and its arguments.
 */
package com.valnolio.inthegametv

import io.socket.emitter.Emitter

internal object NoOpSocketListener : Emitter.Listener {
    override fun call(vararg args: Any?) {}
}
