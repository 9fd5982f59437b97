/*
 * Socket error listener that logs one fixed error line and ignores its arguments.
 */
package com.valnolio.inthegametv

import android.util.Log
import io.socket.emitter.Emitter

internal object SocketErrorListener : Emitter.Listener {
    override fun call(vararg args: Any?) {
        Log.e("ITG", "Error on socket connection")
    }
}
