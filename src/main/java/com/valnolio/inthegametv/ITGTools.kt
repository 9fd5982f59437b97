/*
 * Provides a static helper that requests a channel's info in English through a shared
 * ITGServiceManager and hands the caller's callback to ITGToolsGetVideoUrlLambda.
 */
package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.ITGEnvironment
import com.valnolio.inthegametv.network.ITGServiceManager

class ITGTools {
    companion object {
        internal var serviceManager = ITGServiceManager(DesignType.DEFAULT)
        fun getVideoURL(channelID: String, broadcaster: String, environment: ITGEnvironment, callback: (String?, Throwable?) -> Unit) {
            // The environment stays set on the shared manager for its later requests.
            serviceManager.environment = environment
            serviceManager.getChannelInfo(channelID, broadcaster, "en", ITGToolsGetVideoUrlLambda(callback))
        }
    }
}
