package org.zenvirel.wallet

import north.core.Unspent
import north.node.Balance

/** Coins found on a paper address, split by whether they can be spent at the current tip. */
class PaperFound(val address: String, val tip: Int, val coins: List<Unspent>) {
    /** Coins spendable at the current tip. */
    val spendable get() = coins.filter { it.spendableAt(tip) }
    val spendableSat get() = spendable.sumOf { it.amountSat }
    /**
     * Together with spendable this splits coins in two, so spendableSat plus immatureSat always
     * equals the total of all coins.
     */
    val immature get() = coins.filter { !it.spendableAt(tip) }
    val immatureSat get() = immature.sumOf { it.amountSat }
    /** Blocks until the last immature coin matures, counting 100 blocks from its height (0 when none). */
    val blocksUntilRipe
        get() = immature.maxOfOrNull { it.height + Balance.MATURITY - tip } ?: 0
}
