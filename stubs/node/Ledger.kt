// Stands in for the chain a north node keeps: its blocks (real headers, proof of work and merkle roots), the
// UTXO set, the mempool and the checks a transaction passes before it gets in. NodeStandIn serves it over
// JSON-RPC; ServerStandIn reads the same object as the hosted wallet server.
package stubs

import fr.acinq.bitcoin.Block
import fr.acinq.bitcoin.BlockHash
import fr.acinq.bitcoin.BlockHeader
import fr.acinq.bitcoin.ByteVector
import fr.acinq.bitcoin.ByteVector32
import fr.acinq.bitcoin.Crypto
import fr.acinq.bitcoin.MerkleTree
import fr.acinq.bitcoin.OutPoint
import fr.acinq.bitcoin.Satoshi
import fr.acinq.bitcoin.SigHash
import fr.acinq.bitcoin.Transaction
import fr.acinq.bitcoin.TxId
import fr.acinq.bitcoin.TxIn
import fr.acinq.bitcoin.TxOut
import fr.acinq.bitcoin.XonlyPublicKey
import java.math.BigInteger
import north.core.Chain
import north.core.Qrh

/** A node's refusal: Core's error code and reason ([tested] is the reason testmempoolaccept gives). */
class Refusal(val code: Int, message: String, val tested: String = message) : Exception(message)

class Ledger(val chain: Chain) {
    class Mined(val block: Block, val height: Int, val chainwork: BigInteger, val scripts: Set<ByteVector>) {
        val hash: String get() = block.blockId.value.toHex()
        val time: Long get() = block.header.time
    }

    class Coin(val out: TxOut, val height: Int, val coinbase: Boolean)

    class Waiting(val tx: Transaction, val feeSat: Long)

    val blocks = ArrayList<Mined>()
    val byHash = HashMap<String, Mined>()
    val utxos = HashMap<OutPoint, Coin>()
    val mempool = LinkedHashMap<TxId, Waiting>()
    /** Every confirmed transaction, with its height (the node keeps a transaction index). */
    val confirmed = HashMap<TxId, Pair<Transaction, Int>>()
    /** Bumped by every block and every transaction taken in. */
    var revision = 0L
        private set

    init {
        // The genesis block pays to an unspendable script, as Core's genesis coin is in no UTXO set.
        mine(byteArrayOf(0x6a))
    }

    val tip: Mined @Synchronized get() = blocks.last()

    /** The chain's name as the node reports it. */
    val name: String get() = if (chain == Chain.MAIN) "main" else "regtest"

    /** A block on the tip paying [script] the subsidy and the fees of the whole mempool, which it takes. */
    @Synchronized
    fun mine(script: ByteArray): Mined {
        val height = blocks.size
        val taken = mempool.values.toList()
        val reward = (if (height / 150 >= 64) 0L else 50_0000_0000L shr (height / 150)) + taken.sumOf { it.feeSat }
        // BIP34: the height opens the coinbase script, so every coinbase has its own txid.
        val number = BigInteger.valueOf(height.toLong()).toByteArray().reversedArray().let { if (height == 0) ByteArray(0) else it }
        val coinbase = Transaction(
            2, listOf(TxIn.coinbase(byteArrayOf(number.size.toByte()) + number + 0.toByte())),
            listOf(TxOut(Satoshi(reward), script)), 0,
        )
        val txs = listOf(coinbase) + taken.map { it.tx }
        val previous = blocks.lastOrNull()
        val time = maxOf(System.currentTimeMillis() / 1000, (previous?.time ?: 0) + 1)
        var header = BlockHeader(
            0x20000000, previous?.block?.hash ?: BlockHash(ByteVector32.Zeroes),
            MerkleTree.computeRoot(txs.map { it.hash.value }), time, BITS, 0,
        )
        while (!header.checkProofOfWork()) header = header.copy(nonce = header.nonce + 1)
        // What a block filter holds: every output script and every script an input spends.
        val scripts = HashSet<ByteVector>()
        for (tx in txs) {
            if (!tx.isCoinbase()) tx.txIn.forEach { scripts.add(utxos.remove(it.outPoint)!!.out.publicKeyScript) }
            tx.txOut.forEachIndexed { n, out ->
                scripts.add(out.publicKeyScript)
                if (out.publicKeyScript.isEmpty() || out.publicKeyScript[0] != 0x6a.toByte()) {
                    utxos[OutPoint(tx, n.toLong())] = Coin(out, height, tx.isCoinbase())
                }
            }
            confirmed[tx.txid] = tx to height
        }
        mempool.clear()
        val mined = Mined(Block(header, txs), height, (previous?.chainwork ?: BigInteger.ZERO) + WORK, scripts)
        blocks.add(mined)
        byHash[mined.hash] = mined
        revision++
        return mined
    }

    /** The output [point] names, confirmed or waiting, spent or not. */
    @Synchronized
    fun output(point: OutPoint): TxOut? =
        (confirmed[point.txid]?.first ?: mempool[point.txid]?.tx)?.txOut?.getOrNull(point.index.toInt())

    /** The waiting transaction that spends [point], if any. */
    @Synchronized
    fun spender(point: OutPoint): Transaction? =
        mempool.values.firstOrNull { w -> w.tx.txIn.any { it.outPoint == point } }?.tx

    /** Whether the mempool holds this very transaction, witness and all. */
    @Synchronized
    fun holds(tx: Transaction): Boolean =
        mempool[tx.txid]?.let { Transaction.write(it.tx).contentEquals(Transaction.write(tx)) } ?: false

    /** The fee [tx] pays, once it has passed every check a node makes before its mempool takes it. */
    @Synchronized
    fun check(tx: Transaction): Long {
        if (tx.txIn.isEmpty()) throw Refusal(-26, "bad-txns-vin-empty")
        if (tx.txOut.isEmpty()) throw Refusal(-26, "bad-txns-vout-empty")
        if (tx.isCoinbase()) throw Refusal(-26, "coinbase")
        if (tx.txid in confirmed) throw Refusal(-27, "Transaction already in block chain", "txn-already-known")
        if (holds(tx)) throw Refusal(-27, "txn-already-in-mempool")
        if (tx.txid in mempool) throw Refusal(-26, "txn-same-nonwitness-data-in-mempool")
        if (tx.txIn.map { it.outPoint }.toSet().size != tx.txIn.size) throw Refusal(-26, "bad-txns-inputs-duplicate")
        if (tx.txIn.any { spender(it.outPoint) != null }) throw Refusal(-26, "txn-mempool-conflict")
        val coins = tx.txIn.map {
            utxos[it.outPoint] ?: throw Refusal(-25, "bad-txns-inputs-missingorspent", "missing-inputs")
        }
        coins.filter { it.coinbase }.forEach {
            val depth = blocks.size - it.height
            if (depth < 100) throw Refusal(-26, "bad-txns-premature-spend-of-coinbase, tried to spend coinbase at depth $depth")
        }
        val inSat = coins.sumOf { it.out.amount.sat }
        val outSat = tx.txOut.sumOf { it.amount.sat }
        if (tx.txOut.any { it.amount.sat < 0 }) throw Refusal(-26, "bad-txns-vout-negative")
        if (inSat < outSat) throw Refusal(-26, "bad-txns-in-belowout, value in ($inSat) < value out ($outSat)")
        val prevOuts = coins.map { it.out }
        tx.txIn.forEachIndexed { i, input ->
            val script = prevOuts[i].publicKeyScript
            if (script.size() != 34 || script[0] != (0x50 + Qrh.VERSION).toByte() || script[1] != 32.toByte()) {
                throw Refusal(-26, "bad-txns-nonstandard-inputs")
            }
            val stack = input.witness.stack
            fun failed(why: String): Nothing = throw Refusal(-26, "mandatory-script-verify-flag-failed ($why), input $i")
            if (stack.size != 3 || stack[0].size() != 64 || stack[1].size() != 32 || stack[2].size() != 1) {
                failed("Witness has the wrong shape")
            }
            if (ByteVector(Qrh.commitment(stack[1].toByteArray())) != script.drop(2)) {
                failed("Witness program hash mismatch")
            }
            val digest = Transaction.hashForSigningTaprootKeyPath(tx, i, prevOuts, SigHash.SIGHASH_DEFAULT, null)
            val good = runCatching {
                Crypto.verifySignatureSchnorr(digest, stack[0], XonlyPublicKey(ByteVector32(stack[1])))
            }.getOrDefault(false)
            if (!good) failed("Invalid Schnorr signature")
        }
        val fee = inSat - outSat
        val vsize = (tx.weight() + 3) / 4
        if (fee < vsize) throw Refusal(-26, "min relay fee not met, $fee < $vsize")
        return fee
    }

    /** Takes [tx] into the mempool after [check]. */
    @Synchronized
    fun accept(tx: Transaction): Long {
        val fee = check(tx)
        mempool[tx.txid] = Waiting(tx, fee)
        revision++
        return fee
    }

    /** The transaction with [txid], with its height when confirmed. */
    @Synchronized
    fun find(txid: TxId): Pair<Transaction, Int?>? =
        confirmed[txid] ?: mempool[txid]?.let { it.tx to null }

    companion object {
        /** The transaction [hex] holds, or null when it holds no transaction or more than one. */
        fun decode(hex: String): Transaction? =
            runCatching { Transaction.read(hex).takeIf { ByteVector(Transaction.write(it)).toHex() == hex.lowercase() } }.getOrNull()

        /** Regtest's proof of work limit. */
        const val BITS = 0x207fffffL

        /** The work a block at [BITS] proves: 2^256 / (target + 1). */
        val WORK: BigInteger = BigInteger.ONE.shiftLeft(256) /
            (BigInteger.valueOf(BITS and 0x7fffff).shiftLeft(8 * ((BITS shr 24).toInt() - 3)) + BigInteger.ONE)
    }
}
