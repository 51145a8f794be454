package org.zenvirel.wallet

import north.core.Plan

/** A planned send: who it goes to, the plan itself, and the send-everything mode. */
data class Draft(
    val to: String,
    val plan: Plan,
    val everything: Boolean,
    val against: Int = 0,
)
