package org.zenvirel.wallet

/** The wallet's main sections, each with its tab title. */
enum class Section(
    val title: Int,
) {
    /**
     * Ordinals follow this order, so reordering entries changes their ordinal values.
     */
    OVERVIEW(R.string.tab_overview),
    RECEIVE(R.string.tab_receive),
    SEND(R.string.tab_send),
    HISTORY(R.string.tab_history),
    MINING(R.string.tab_mining),
    MORE(R.string.tab_more),
}
