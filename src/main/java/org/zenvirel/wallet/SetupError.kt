/*
 * Reports why a setup key was refused, as a reason plus an optional detail.
 */
package org.zenvirel.wallet

/** Why a setup key was refused. */
class SetupError(val reason: Reason, val detail: String = "") : Exception("$reason $detail".trim()) {
    /**
     * With an empty detail, the trimmed message is just the reason's name.
     */
    enum class Reason {
        TOO_LONG, NOT_JSON, WRONG_FORMAT, BAD_URL, NOT_HTTPS, BAD_USER, BAD_PASSWORD,
        BAD_CHAIN, NO_ADDRESS, TOO_MANY_ADDRESSES, BAD_ADDRESS,
    }
}
