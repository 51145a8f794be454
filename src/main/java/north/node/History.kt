package north.node

/** Reads wallet activity out of whole blocks. */
object History {

    /** Adds two amounts through [NodeClient.total]. */
    private fun plus(a: Long, b: Long) = NodeClient.total(listOf(a, b))

    /**
     * Replay [blocks] in the order they were mined, each block once, and account every
     * transaction that spent or received coins paying to one of the scripts in [ours].
     *
     * Sorted before it is lived through: replaying out of order would meet a spend before the
     * coin it spends had been received.
     */
    fun movements(blocks: List<ChainBlock>, ours: Set<String>): List<Movement> {
        // Our unspent coins, keyed "txid:vout", mapped to their amount.
        val live = HashMap<String, Long>()
        val out = ArrayList<Movement>()
        val seen = HashSet<String>()

        // The hash alone says whether two of them are one block.
        for (block in blocks.distinctBy { it.hash }.sortedBy { it.height }) {
            for (tx in block.transactions) {
                // Coins of ours this transaction consumed; any other input leaves it untraced.
                var untraced = false
                var spent = 0L

                for (input in tx.inputs) {
                    // Removing the coin means a second spend of it finds nothing and counts as
                    // untraced, never twice.
                    val sat = live.remove("${input.txid}:${input.vout}")
                    if (sat == null) untraced = true else spent = plus(spent, sat)
                }

                var received = 0L
                for (output in tx.outputs) {
                    // Scripts are lowercased before the lookup, so [ours] has to hold lower-case
                    // scripts or nothing matches.
                    if (output.script.lowercase() !in ours) continue
                    received = plus(received, output.amountSat)
                    live["${tx.txid}:${output.vout}"] = output.amountSat
                }

                // Skip transactions that did not touch our coins, and any already recorded.
                if (spent == 0L && received == 0L) continue
                // A transaction seen again in a later block re-adds its outputs and so counts as
                // received. This check keeps it recorded only once, at its lowest height.
                if (!seen.add(tx.txid)) continue

                // The fee is only known when every input was one of our traced coins; a negative
                // result is dropped as unknown.
                val fee = if (tx.coinbase || untraced || spent <= 0) null
                else spent - NodeClient.total(tx.outputs.map { it.amountSat })

                out += Movement(
                    txid = tx.txid,
                    height = block.height,
                    time = block.time,
                    coinbase = tx.coinbase,
                    receivedSat = received,
                    spentSat = spent,
                    feeSat = fee?.takeIf { it >= 0 },
                )
            }
        }
        return out
    }

    /**
     * What each of [coins] turned into, where anything has yet.
     *
     * Maps every coin (`txid:vout`) found spent in [blocks] to the id of the transaction that
     * spent it.
     */
    fun spenders(blocks: Collection<ChainBlock>, coins: Set<String>): Map<String, String> {
        val spent = HashMap<String, String>()
        // Without coins to look for, no block is scanned.
        if (coins.isEmpty()) return spent

        blocks.forEach { block ->
            block.transactions.forEach { tx ->
                tx.inputs.forEach { input ->
                    val coin = "${input.txid}:${input.vout}"
                    // [blocks] are taken in the order given, so when several transactions spend
                    // one coin, the last one met is kept.
                    if (coin in coins) spent[coin] = tx.txid
                }
            }
        }
        return spent
    }

    /** Every script anything in [blocks] was paid to, in lower case. */
    fun paidScripts(blocks: Collection<ChainBlock>): Set<String> =
        blocks.flatMapTo(HashSet()) { block ->
            block.transactions.flatMap { tx -> tx.outputs.map { it.script.lowercase() } }
        }
}
