package com.brisalix.app

// State of the current promo display, shared between the plugin and the promo activity.
object PromoShared {
    var token: Long = 0
    var displayed: Boolean = false
    var clicked: Boolean = false
    var finished: Boolean = false

    /**
     * Each display gets a new token and starts with all flags cleared.
     */
    fun start(): Long {
        token += 1
        displayed = false
        clicked = false
        finished = false
        return token
    }
}
