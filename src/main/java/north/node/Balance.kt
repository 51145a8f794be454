package north.node

/** The coins at an address, read against the chain height [tip]. */
data class Balance(val tip: Int, val utxos: List<Utxo>) {

    // A coinbase output counts as spendable only once it is [MATURITY] blocks below the tip.
    val spendable: List<Utxo> get() = utxos.filterNot { it.coinbase && it.height > tip - MATURITY }

    /**
     * Exact complement of [spendable]'s filter, so the two together always hold every utxo. With
     * tip 200, a coinbase coin at height 101 is immature and one at 100 is spendable.
     */
    val immature: List<Utxo> get() = utxos.filter { it.coinbase && it.height > tip - MATURITY }

    val spendableSat: Long get() = NodeClient.total(spendable.map { it.amountSat })

    val immatureSat: Long get() = NodeClient.total(immature.map { it.amountSat })

    val totalSat: Long get() = NodeClient.total(utxos.map { it.amountSat })

    companion object {
        /** Depth, in blocks, a coinbase output has to reach before it can be spent. */
        const val MATURITY = 100
    }
}
