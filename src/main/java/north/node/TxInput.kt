package north.node

/** A transaction input. */
data class TxInput(val txid: String, val vout: Long)
