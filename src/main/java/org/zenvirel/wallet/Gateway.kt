package org.zenvirel.wallet

import north.core.Plan
import north.core.PlanError
import north.core.SignedSpend
import north.node.NodeError
import north.node.ServerClient

/**
 * The wallet, as a capability. Two implementations sit behind it: the engine in this
 * process ([Engine]) and a wallet server ([ServerEngine]).
 */
interface Gateway {
    /** A snapshot of the wallet. */
    @Throws(NodeError::class, EngineError::class)
    fun fetch(wallet: WalletInfo?): Snapshot

    val ownersNode: Boolean

    /** A height and the incoming movements after `afterHeight`. */
    @Throws(NodeError::class, EngineError::class)
    fun incomingSince(wallet: WalletInfo?, afterHeight: Int): Pair<Int, List<Incoming>>

    fun allowed(wallet: WalletInfo): Int

    fun windowOf(wallet: WalletInfo): Int

    /** An unsigned plan for a send. */
    @Throws(PlanError::class, NodeError::class, EngineError::class)
    fun plan(wallet: WalletInfo, to: String, amountSat: Long?, feeRate: Long, used: Set<String> = emptySet()): Plan

    /** Sign a plan with the key from the given words. */
    fun sign(expectedXpub: String, plan: Plan, words: List<String>): SignedSpend

    /** Look up what a paper wallet's words hold. */
    @Throws(NodeError::class, EngineError::class)
    fun paperLook(words: List<String>, spent: Set<String> = emptySet()): PaperFound

    /** Plan moving a paper wallet's coins: all of it, or a target plus a rest. */
    @Throws(PlanError::class, EngineError::class)
    fun paperPlan(found: PaperFound, to: String, feeRate: Long, keepSat: Long? = null, restTo: String? = null): Plan

    /** Sign the paper wallet's move with its own words. */
    @Throws(EngineError::class)
    fun paperSign(found: PaperFound, plan: Plan, words: List<String>): SignedSpend

    /** Hand a signed transaction to the node and report whether it took it. */
    @Throws(NodeError::class)
    fun deliver(signed: SignedSpend): Boolean

    /**
     * Each call builds a new Gateway. Server setups pass only chain, addresses and a client for
     * setup.url, and local ones pass the whole setup.
     */
    companion object {
        /** The gateway for a stored setup: the local engine, or the server. */
        fun of(setup: Setup): Gateway =
            if (setup.server) ServerEngine(setup.chain, setup.addresses, ServerClient(setup.url, 30000))
            else Engine(setup)
    }
}
