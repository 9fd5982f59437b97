/*
 * Describes one backend environment: the API and media hosts plus Pusher settings, with preset
 * instances for test, production and development in the companion object.
 */
package com.valnolio.inthegametv.network

data class ITGEnvironment(
    val apiBaseURL: String,
    val resourceBaseURL: String,
    val pusherKey: String,
    val pusherCluster: String,
    val envName: String,
    // Hosts that are otherwise fixed in the code: the channel list (null = the one per design
    // type) and the Pusher websocket (null = Pusher's own host for pusherCluster).
    val channelsBaseURL: String? = null,
    val pusherHost: String? = null,
    val pusherPort: Int? = null
) {

    fun prepareImageUrl(logoImage: String?): String {
        return "${this.resourceBaseURL.removeSuffix("/")}$logoImage"
    }

    companion object {
        /**
         * The presets pass only the five required values, so channelsBaseURL, pusherHost and
         * pusherPort stay null and the fixed hosts apply.
         */
        val testDefault = ITGEnvironment(
            "https://test4.service.example/userApi",
            "https://media2.service.example",
            pusherKey = "PUSHER_KEY_TEST",
            pusherCluster = "us2",
            envName = "test4"
        )
        val productionDefault = ITGEnvironment(
            "https://prod4.service.example/userApi",
            "https://media2.service.example",
            pusherKey = "PUSHER_KEY_PRODUCTION",
            pusherCluster = "us2",
            envName = "prod4"
        )
        val devKidoodle = ITGEnvironment(
            "https://userapi-dev.service.example/",
            "https://media.service.example",
            pusherKey = "PUSHER_KEY_DEV",
            pusherCluster = "us2",
            envName = "dev"
        )
        val devDefault = ITGEnvironment(
            "https://dev4.service.example/userApi",
            "https://media2.service.example",
            pusherKey = "PUSHER_KEY_DEV",
            pusherCluster = "us2",
            envName = "dev4"
        )
    }
}
