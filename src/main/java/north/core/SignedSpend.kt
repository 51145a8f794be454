package north.core

import fr.acinq.bitcoin.ByteVector
import fr.acinq.bitcoin.ByteVector32
import fr.acinq.bitcoin.Transaction

/** A signed transaction, with the fee it pays and the digests its inputs signed. */
class SignedSpend(val tx: Transaction, val feeSat: Long, val sighashes: List<ByteVector32>) {
    /** Virtual bytes, rounded up, as [Spend.vsize] counts them. */
    val vsize: Int get() = (tx.weight() + 3) / 4

    /** The whole transaction, witnesses included, as hex. */
    val hex: String get() = ByteVector(Transaction.write(tx)).toHex()

    val txid: String get() = tx.txid.value.toHex()
}
