package north.node

/** Everything in a block a wallet reads. */
data class ChainBlock(
    val hash: String,
    val height: Int,
    val time: Long,
    val transactions: List<ChainTx>,
)
