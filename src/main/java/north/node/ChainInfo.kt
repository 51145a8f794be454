package north.node

/** What the node reports about its chain. */
data class ChainInfo(
    val chain: String,
    val blocks: Int,
    val headers: Int,
    /** Whether the node is still catching up to the chain. */
    val syncing: Boolean,
    val bestBlockHash: String,
)
