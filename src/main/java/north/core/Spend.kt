package north.core

import fr.acinq.bitcoin.ByteVector
import fr.acinq.bitcoin.ByteVector32
import fr.acinq.bitcoin.ByteVector64
import fr.acinq.bitcoin.Crypto
import fr.acinq.bitcoin.OutPoint
import fr.acinq.bitcoin.Satoshi
import fr.acinq.bitcoin.ScriptWitness
import fr.acinq.bitcoin.SigHash
import fr.acinq.bitcoin.Transaction
import fr.acinq.bitcoin.TxId
import fr.acinq.bitcoin.TxIn
import fr.acinq.bitcoin.TxOut
import fr.acinq.bitcoin.XonlyPublicKey

/**
 * Building and signing spends.
 */
object Spend {

    /**
     * The size, in virtual bytes rounded up, a transaction with this many inputs and these outputs
     * will have.
     *
     * Fake inputs carry an empty script and a witness of the size a signed input has (64 bytes of
     * signature, 32 of public key, 1 byte more).
     */
    fun vsize(inputCount: Int, outputScripts: List<ByteArray>): Int {
        // Both counts must be positive: a transaction with no input or no output cannot be built
        // here.
        require(inputCount > 0 && outputScripts.isNotEmpty())
        val fakeWitness = ScriptWitness(
            listOf(
                ByteVector(ByteArray(64)),
                ByteVector(ByteArray(32)),
                ByteVector(ByteArray(1)),
            )
        )
        // The placeholder outpoints differ by index, so no two inputs are the same.
        val inputs = List(inputCount) { i ->
            TxIn(OutPoint(TxId(ByteArray(32)), i.toLong()), ByteVector.empty, 0xfffffffdL, fakeWitness)
        }
        val outputs = outputScripts.map { TxOut(Satoshi(0), it) }
        val tx = Transaction(2, inputs, outputs, 0)
        val weight = tx.weight()
        // Weight is in quarter bytes, so this rounds up. A weight of 565 gives (565 + 3) / 4 = 142
        // vbytes.
        return (weight + 3) / 4
    }

    /**
     * Sign [payments] out of [coins], owing the difference to the miner.
     *
     * [auxRand] is the auxiliary randomness for the Schnorr signatures.
     */
    fun sign(
        account: Account,
        coins: List<Coin>,
        payments: List<Payment>,
        auxRand: ByteVector32,
        version: Long = 2,
        lockTime: Long = 0,
    ): SignedSpend {
        require(coins.isNotEmpty()) { "nothing to spend" }
        require(payments.isNotEmpty()) { "nowhere to pay" }
        // A transaction that spends the same output twice is invalid, so a repeated txid and vout
        // pair is refused here.
        require(coins.map { it.txid to it.vout }.toSet().size == coins.size) { "the same output is listed twice" }
        val inputTotal = coins.sumOf { it.amountSat }
        val paying = payments.sumOf { it.amountSat }
        // No change output is added, so everything not paid out goes to the fee. Coins of 10000
        // and 5000 with payments of 14000 leave a fee of 1000.
        val fee = inputTotal - paying
        require(fee >= 0) { "the payments exceed the inputs" }
        // Zero amounts are refused as well as negative ones.
        require(payments.all { it.amountSat > 0 }) { "a payment must be positive" }

        // The outputs the inputs spend, for the sighash to commit to.
        val prevOuts = coins.map { TxOut(Satoshi(it.amountSat), account.script(it.branch, it.index)) }

        val unsigned = Transaction(
            version = version,
            txIn = coins.map {
                TxIn(OutPoint(TxId(it.txid), it.vout), ByteVector.empty, it.sequence, ScriptWitness.empty)
            },
            txOut = payments.map { TxOut(Satoshi(it.amountSat), it.script) },
            lockTime = lockTime,
        )

        // The digests are taken over the whole transaction with every witness empty, so they can be
        // computed before anything is signed.
        val sighashes = coins.indices.map { i ->
            Transaction.hashForSigningTaprootKeyPath(unsigned, i, prevOuts, SigHash.SIGHASH_DEFAULT, null)
        }

        // Each input is signed with the key at its own coin's branch and index.
        val signed = coins.mapIndexed { i, coin ->
            val key = account.privateKey(coin.branch, coin.index)
            val signature = Crypto.signSchnorr(sighashes[i], key, null, auxRand)
            val publicKey = key.xOnlyPublicKey()
            // Check the signature before it goes into the witness.
            checkSigned(sighashes[i], signature, publicKey)
            // This witness is 64 + 32 + 1 bytes, the same shape that vsize estimates. A change to
            // one must be matched in the other, or fee estimates drift.
            val witness = ScriptWitness(
                listOf(signature, publicKey.value, ByteVector(byteArrayOf(0x01)))
            )
            // The copy keeps the input's outpoint and sequence and replaces only the witness.
            unsigned.txIn[i].copy(witness = witness)
        }

        return SignedSpend(unsigned.copy(txIn = signed), fee, sighashes)
    }

    private fun checkSigned(sighash: ByteVector32, signature: ByteVector64, key: XonlyPublicKey) {
        // A failed check throws IllegalStateException, so no spend is returned with a bad
        // signature.
        check(Crypto.verifySignatureSchnorr(sighash, signature, key)) {
            "the signature just made does not verify"
        }
    }
}
