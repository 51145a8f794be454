package org.zenvirel.wallet

/** A send made from this app: its txid, amounts, spent inputs and when it was made. */
data class Dropped(
    val txid: String,
    val sentSat: Long,
    val feeSat: Long,
    val inputs: Set<String>,
    val atMillis: Long = 0L,
    val inputSat: Long = 0L,
)
