package com.brisalix.app

object StartIoRules {
    /** Time an ad that just loaded needs left in its attempt to be worth showing. */
    const val MIN_TIME_TO_SHOW_MS = 500L

    fun enoughTimeToShow(deadline: Long, now: Long): Boolean = deadline - now >= MIN_TIME_TO_SHOW_MS
}
