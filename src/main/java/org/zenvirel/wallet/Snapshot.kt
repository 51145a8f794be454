package org.zenvirel.wallet

import north.core.Unspent
import north.node.Balance
import north.node.ChainInfo
import north.node.Movement
import north.node.NodeClient

/**
 * The wallet's state as last read from the node: its coins, the watched balance,
 * history and how far the address walk got.
 */
data class Snapshot(
    val info: ChainInfo,
    val tip: Int,
    val coins: List<Unspent>,
    val watched: Balance?,
    val moves: List<Movement>,
    val watchedMoves: List<Movement>,
    val hashps: Double?,
    val secondsPerBlock: Double?,
    val atMillis: Long,
    // Coins ("txid:vout") a pending spend relies on: counted as waiting, not
    // as spendable.
    val inWaiting: Set<String> = emptySet(),
    val held: Set<String> = emptySet(),
    // Where the address walk reached.
    val nextReceive: Int = 0,
    val nextChange: Int = 0,
    val lookedTo: Int = 0,
    val wantsFurther: Boolean = false,
    val steady: Boolean = true,
    val back: Set<String> = emptySet(),
    val spentBy: Map<String, String> = emptyMap(),
    val arrivingSat: Long = 0L,
    val historyWhole: Boolean = true,
) {
    // A coin is free unless a pending spend relies on it.
    private fun free(coin: Unspent) = "${coin.txid}:${coin.vout}" !in inWaiting
    /**
     * Mature coins split into free and waiting by inWaiting, so spendable plus waiting plus
     * immature adds up to walletSat.
     */
    val spendableSat: Long get() = NodeClient.total(coins.filter { it.spendableAt(tip) && free(it) }.map { it.amountSat })
    val waitingSat: Long get() = NodeClient.total(coins.filter { it.spendableAt(tip) && !free(it) }.map { it.amountSat })
    /**
     * Immature coins land here even when a pending spend relies on them; maturity is checked
     * first.
     */
    val immatureSat: Long get() = NodeClient.total(coins.filter { !it.spendableAt(tip) }.map { it.amountSat })
    val walletSat: Long get() = NodeClient.total(coins.map { it.amountSat })
    /**
     * A missing watched balance counts as zero, so totalSat still works without one.
     */
    val watchedSat: Long get() = watched?.totalSat ?: 0
    val totalSat: Long get() = NodeClient.total(listOf(walletSat, watchedSat))
}
