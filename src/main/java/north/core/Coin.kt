package north.core

/**
 * An unspent output and the place in the tree its key sits at.
 *
 * The place is what makes the coin spendable: without it there is a script and
 * an amount, and no key to move them.
 */
data class Coin(
    val txid: String,
    val vout: Long,
    val amountSat: Long,
    val branch: Int,
    val index: Int,
    /** Signals BIP125 replaceability by default. */
    val sequence: Long = 0xFFFFFFFDL,
)
