package north.node

/**
 * What the node thinks of a transaction handed to its mempool.
 *
 * @property allowed whether the node accepts the transaction
 * @property vsize size in virtual bytes
 * @property feeSat fee in satoshi
 * @property rejectReason the reason the node gives when it refuses the transaction
 */
data class Verdict(val allowed: Boolean, val vsize: Int?, val feeSat: Long?, val rejectReason: String?)
