package north.core

import fr.acinq.bitcoin.ByteVector32
import java.security.SecureRandom

/** A transaction settled down to the satoshi: every input, every output, the fee. */
class Plan(
    val inputs: List<Unspent>,
    val payments: List<Payment>,
    val feeSat: Long,
    val vsize: Int,
    val changeSat: Long,
    /** How many coins this transaction leaves behind. */
    val leftBehind: Int = 0,
) {
    val inputSat: Long get() = inputs.sumOf { it.amountSat }
    /**
     * The change is one of the payments, so it is taken off here.
     */
    val sentSat: Long get() = payments.sumOf { it.amountSat } - changeSat

    /** Signs the plan, failing if the signed fee or size differ from it. */
    fun sign(account: Account, random: SecureRandom = SecureRandom()): SignedSpend {
        val aux = ByteArray(32).also(random::nextBytes)
        val coins = inputs.map {
            // Each coin keeps its default sequence, so every input signals BIP125 replaceability.
            Coin(it.txid, it.vout, it.amountSat, it.branch, it.index)
        }
        val signed = Spend.sign(account, coins, payments, ByteVector32(aux))
        // The planned fee and size must match the signed transaction exactly.
        check(signed.feeSat == feeSat && signed.vsize == vsize) {
            "the signed transaction differs from the plan"
        }
        return signed
    }
}
