package com.valnolio.inthegametv

import android.util.Log
import io.socket.emitter.Emitter

/**
 * An error handler function to be called when there is an issue on the web socket connection. This will log a
 * message to the console.
 */
internal object SocketErrorListener : Emitter.Listener {

    /**
     * Arguments are not inspected; every socket error yields the same log line.
     */
    override fun call(vararg args: Any) {
        Log.e("ITG", "Error on socket connection")
    }
}
