package org.zenvirel.wallet

/** The send we broadcast and have not yet seen confirmed. */
data class Pending(
    val txid: String,
    val sentSat: Long,
    val feeSat: Long,
    val inputs: Set<String>,
    /** Whether it is uncertain that the broadcast reached the node. */
    val unsure: Boolean = false,
    /** When it went out, in milliseconds; 0 when unknown. */
    val atMillis: Long = 0,
    /** Total of the inputs it spends; 0 when unknown. */
    val inputSat: Long = 0,
) {
    /** True for a send that is not unsure and has waited an hour or more since it went out. */
    fun waitsLong(now: Long) = !unsure && atMillis > 0 && now - atMillis >= WalletInfo.LONG_WAIT_MILLIS
}
