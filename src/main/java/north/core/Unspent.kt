package north.core

/**
 * An output this wallet controls, with the branch and index of the key that pays it.
 */
data class Unspent(
    val txid: String,
    val vout: Long,
    val amountSat: Long,
    val branch: Int,
    val index: Int,
    /** The block it confirmed in; below 1 it is not confirmed. */
    val height: Int,
    /** Coinbase outputs can be spent only once 100 blocks have been added on top of theirs. */
    val coinbase: Boolean,
) {
    /** True if this coin could be spent in a block at [tip]. */
    fun spendableAt(tip: Int): Boolean =
        height in 1..tip && (!coinbase || height <= tip - 100)
}
