package north.node

/** The chosen fee rate. */
data class ServerFee(val satPerVb: Long, val targetBlocks: Int)
