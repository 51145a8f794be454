package north.node

/**
 * One transaction, as the coins at the scripts given to [History.movements] saw it.
 *
 * The fee is absent on a coinbase, on any transaction with an input that was not one of the
 * traced coins, on one that spent none of them, and where it would come out negative.
 */
data class Movement(
    val txid: String,
    val height: Int,
    val time: Long,
    val coinbase: Boolean,
    val receivedSat: Long,
    val spentSat: Long,
    val feeSat: Long?,
) {
    /** What it did, read straight off its two sides. */
    val netSat: Long get() = receivedSat - spentSat
}
