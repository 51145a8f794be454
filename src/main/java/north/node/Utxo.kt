package north.node

/** An address's unspent output. */
data class Utxo(
    val txid: String,
    val vout: Long,
    val amountSat: Long,
    val height: Int,
    val coinbase: Boolean,
    val script: String
)
