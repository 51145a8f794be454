package north.node

/** The addresses' unspent outputs. */
data class ServerCoins(
    val tip: Int,
    val tipHash: String,
    val utxos: List<Utxo>,
    /** Optional revision this was read at. */
    val revision: Long? = null
)
