package north.node

/** A transaction output. */
data class TxOutput(val vout: Long, val amountSat: Long, val script: String)
