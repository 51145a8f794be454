// Stands in for the north node (a Core-like regtest node): JSON-RPC over https on localhost, answering every
// call NodeClient and WalletCalls make from a real chain (Ledger), in Core's shapes and with Core's codes.
// Coins come from mining, as on regtest: mine(n, address).
package stubs

import fr.acinq.bitcoin.ByteVector
import fr.acinq.bitcoin.OutPoint
import fr.acinq.bitcoin.Transaction
import fr.acinq.bitcoin.TxId
import java.math.BigDecimal
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import north.core.Chain
import north.core.Descriptor
import north.core.Qrh
import north.core.WatchKey
import stubs.Loopback.at
import stubs.Loopback.text

/** An amount in coins, written as Core writes it: a JSON number with eight decimals. */
@OptIn(ExperimentalSerializationApi::class)
fun coins(sat: Long): JsonElement = JsonUnquotedLiteral(BigDecimal.valueOf(sat, 8).toPlainString())

class NodeStandIn private constructor(val ledger: Ledger, user: String, password: String) {
    private val listener = Loopback.serve(user, password, ::answer)

    /** "https://localhost:PORT", a node setup's url. */
    val url: String get() = listener.url

    /** The tip's height. */
    val height: Int get() = ledger.tip.height

    /** Mines [n] blocks paying [address] (of the node's chain), each taking the whole mempool; their hashes. */
    fun mine(n: Int, address: String): List<String> {
        val script = Qrh.scriptForAddress(ledger.chain, address)
        return List(n) { ledger.mine(script).hash }
    }

    fun stop() = listener.stop()

    private fun answer(method: String, p: JsonArray): JsonElement = synchronized(ledger) {
        when (method) {
            "getblockchaininfo" -> chainInfo()
            "getblockcount" -> JsonPrimitive(ledger.tip.height)
            "getblockhash" -> JsonPrimitive(
                ledger.blocks.getOrNull(p.text(0).toInt())?.hash ?: throw RpcError(-8, "Block height out of range"),
            )
            "getblock" -> block(mined(p.text(0)))
            "getblockheader" -> header(mined(p.text(0)))
            "getnetworkhashps" -> hashps(p.at(0)?.jsonPrimitive?.int ?: 120, p.at(1)?.jsonPrimitive?.int ?: -1)
            "scantxoutset" -> scan(p)
            "scanblocks" -> scanBlocks(p)
            "testmempoolaccept" -> JsonArray(p.at(0)!!.jsonArray.map { tested(decode(it.jsonPrimitive.content)) })
            "sendrawtransaction" -> send(ledger, decode(p.text(0)))
            "getrawtransaction" -> raw(p)
            "getmempoolentry" -> entry(p.text(0))
            "gettxout" -> txOut(OutPoint(txid(p.text(0)), p.text(1).toLong()))
            else -> throw RpcError(-32601, "Method not found", 404)
        }
    }

    private fun txid(text: String): TxId {
        if (text.length != 64 || !text.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            throw RpcError(-8, "txid must be of length 64 (not ${text.length}, for '$text')")
        }
        return TxId(text)
    }

    private fun mined(hash: String): Ledger.Mined = ledger.byHash[hash.lowercase()] ?: throw RpcError(-5, "Block not found")

    private fun decode(hex: String): Transaction =
        Ledger.decode(hex) ?: throw RpcError(-22, "TX decode failed. Make sure the tx has at least one input.")

    // Only five fields; Bitcoin Core's getblockchaininfo also gives difficulty, chainwork,
    // mediantime, verificationprogress and more.
    private fun chainInfo() = buildJsonObject {
        val tip = ledger.tip
        put("chain", JsonPrimitive(ledger.name))
        put("blocks", JsonPrimitive(tip.height))
        put("headers", JsonPrimitive(tip.height))
        put("bestblockhash", JsonPrimitive(tip.hash))
        put("initialblockdownload", JsonPrimitive(false))
    }

    // Only hash, height and time, where Bitcoin Core's getblockheader also gives confirmations,
    // version, merkleroot, bits, nonce and the neighbouring hashes; its second parameter, which
    // asks Core for hex, is never read.
    private fun header(m: Ledger.Mined): JsonObject = buildJsonObject {
        val h = m.block.header
        put("hash", JsonPrimitive(m.hash))
        put("height", JsonPrimitive(m.height))
        put("time", JsonPrimitive(h.time))
    }

    // Transactions come fully decoded whatever verbosity is asked, while Bitcoin Core's default
    // verbosity lists only txids.
    private fun block(m: Ledger.Mined): JsonElement {
        return JsonObject(header(m) + mapOf(
            "tx" to JsonArray(m.block.tx.map { tx(it) }),
        ))
    }

    /** A transaction as Core decodes it. */
    private fun tx(tx: Transaction): JsonObject = buildJsonObject {
        // Fewer fields than Bitcoin Core decodes: no hash, version, size, vsize, weight or
        // locktime, inputs without scriptSig, txinwitness or sequence, and scripts with hex only.
        put("txid", JsonPrimitive(tx.txid.value.toHex()))
        put("vin", buildJsonArray {
            for (input in tx.txIn) add(buildJsonObject {
                if (tx.isCoinbase()) {
                    put("coinbase", JsonPrimitive(input.signatureScript.toHex()))
                } else {
                    put("txid", JsonPrimitive(input.outPoint.txid.value.toHex()))
                    put("vout", JsonPrimitive(input.outPoint.index))
                }
            })
        })
        put("vout", JsonArray(tx.txOut.mapIndexed { n, out ->
            buildJsonObject {
                put("value", coins(out.amount.sat))
                put("n", JsonPrimitive(n))
                put("scriptPubKey", script(out.publicKeyScript))
            }
        }))
    }

    private fun script(script: ByteVector) = buildJsonObject {
        put("hex", JsonPrimitive(script.toHex()))
    }

    /** Core's estimate: the work of the last [blocks] blocks over the time they took. */
    private fun hashps(blocks: Int, height: Int): JsonElement {
        val last = if (height < 0 || height > ledger.tip.height) ledger.tip else ledger.blocks[height]
        var lookup = if (blocks <= 0) last.height % 2016 + 1 else blocks
        if (lookup > last.height) lookup = last.height
        if (last.height == 0) return JsonPrimitive(0)
        val first = ledger.blocks[last.height - lookup]
        val span = ledger.blocks.subList(first.height, last.height + 1).let { w -> w.maxOf { it.time } - w.minOf { it.time } }
        if (span == 0L) return JsonPrimitive(0)
        return JsonPrimitive((last.chainwork - first.chainwork).toDouble() / span)
    }

    /** The scripts a scan object names: addr(ADDRESS), or qrh(XPUB/branch/...) over its range. */
    private fun scripts(item: JsonElement): List<ByteVector> {
        val desc = if (item is JsonObject) item.getValue("desc").jsonPrimitive.content else item.jsonPrimitive.content
        val range = (item as? JsonObject)?.get("range")
        val body = desc.substringBefore('#')
        if ('#' in desc && Descriptor.checksum(body) != desc.substringAfter('#')) {
            throw RpcError(-5, "Provided checksum '${desc.substringAfter('#')}' does not match computed checksum '${Descriptor.checksum(body)}'")
        }
        ADDR.matchEntire(body)?.let { m ->
            val script = runCatching { Qrh.scriptForAddress(ledger.chain, m.groupValues[1]) }.getOrElse { throw RpcError(-5, "Address is not valid") }
            return listOf(ByteVector(script))
        }
        val m = QRH.matchEntire(body) ?: throw RpcError(-5, "'$body' is not a valid descriptor function")
        val key = runCatching { WatchKey.parse(m.groupValues[1], ledger.chain) }.getOrElse { throw RpcError(-5, "key '${m.groupValues[1]}' is not valid") }
        val branch = m.groupValues[2].toInt()
        if (branch != 0 && branch != 1) throw RpcError(-5, "branch $branch is not 0 or 1")
        val (from, to) = range!!.jsonArray.let { it[0].jsonPrimitive.int to it[1].jsonPrimitive.int }
        if (from < 0 || to < from || to - from >= 1_000_000) throw RpcError(-8, "Range should be greater or equal than 0 and at most 1000000 keys")
        return (from..to).map { ByteVector(key.script(branch, it)) }
    }

    private fun scan(p: JsonArray): JsonElement {
        if (p.text(0) != "start") throw RpcError(-8, "Invalid action '${p.text(0)}'")
        val wanted = (p.at(1) ?: throw RpcError(-1, "scanobjects argument is required for the start action"))
            .jsonArray.flatMap(::scripts).toSet()
        val tip = ledger.tip
        val found = ledger.utxos.filter { it.value.out.publicKeyScript in wanted }.entries
            .sortedWith(compareBy({ it.value.height }, { it.key.txid.value.toHex() }, { it.key.index }))
        return buildJsonObject {
            // Bitcoin Core's result also has txouts, bestblock and total_amount, and gives each
            // unspent its desc.
            put("success", JsonPrimitive(true))
            put("height", JsonPrimitive(tip.height))
            put("unspents", JsonArray(found.map { (point, coin) ->
                buildJsonObject {
                    put("txid", JsonPrimitive(point.txid.value.toHex()))
                    put("vout", JsonPrimitive(point.index))
                    put("scriptPubKey", JsonPrimitive(coin.out.publicKeyScript.toHex()))
                    put("amount", coins(coin.out.amount.sat))
                    put("coinbase", JsonPrimitive(coin.coinbase))
                    put("height", JsonPrimitive(coin.height))
                }
            }))
        }
    }

    /** Blocks whose filter matches: an output to, or an input spending from, one of the scripts. */
    private fun scanBlocks(p: JsonArray): JsonElement {
        if (p.text(0) != "start") throw RpcError(-8, "Invalid action '${p.text(0)}'")
        val wanted = (p.at(1) ?: throw RpcError(-1, "scanobjects argument is required for the start action"))
            .jsonArray.flatMap(::scripts).toSet()
        val from = p.at(2)?.jsonPrimitive?.int ?: 0
        val to = p.at(3)?.jsonPrimitive?.int ?: ledger.tip.height
        if (from < 0 || from > ledger.tip.height) throw RpcError(-8, "Invalid start_height")
        if (to < from || to > ledger.tip.height) throw RpcError(-8, "Invalid stop_height")
        return buildJsonObject {
            // Bitcoin Core also reports from_height.
            put("to_height", JsonPrimitive(to))
            put("relevant_blocks", JsonArray(ledger.blocks.subList(from, to + 1)
                .filter { m -> m.scripts.any { it in wanted } }.map { JsonPrimitive(it.hash) }))
            put("completed", JsonPrimitive(true))
        }
    }

    private fun tested(tx: Transaction): JsonObject = buildJsonObject {
        try {
            val fee = ledger.check(tx)
            val vsize = (tx.weight() + 3) / 4
            // Each result lacks the txid and wtxid that Bitcoin Core puts in it, and fees holds
            // only base.
            put("allowed", JsonPrimitive(true))
            put("vsize", JsonPrimitive(vsize))
            put("fees", buildJsonObject {
                put("base", coins(fee))
            })
        } catch (r: Refusal) {
            put("allowed", JsonPrimitive(false))
            put("reject-reason", JsonPrimitive(r.tested))
        }
    }

    private fun raw(p: JsonArray): JsonElement {
        val (tx, height) = ledger.find(txid(p.text(0)))
            ?: throw RpcError(-5, "No such mempool or blockchain transaction. Use gettransaction for wallet transactions.")
        // Always the decoded object, as verbose is never read; Bitcoin Core answers with hex by
        // default.
        if (height == null) return tx(tx)
        return JsonObject(tx(tx) + mapOf(
            "confirmations" to JsonPrimitive(ledger.tip.height - height + 1),
        ))
    }

    /** An object while the transaction waits: whether it does is all a client asks. */
    private fun entry(id: String): JsonElement {
        ledger.mempool[txid(id)] ?: throw RpcError(-5, "Transaction not in mempool")
        // Empty, where Bitcoin Core gives vsize, weight, time, height, fees and more.
        return JsonObject(emptyMap())
    }

    /** An object while the output is unspent, the mempool's spends counted: all a client asks. */
    private fun txOut(point: OutPoint): JsonElement {
        if (ledger.spender(point) != null) return JsonNull
        val coin = ledger.utxos[point]
        val waiting = if (coin == null) ledger.mempool[point.txid]?.tx?.txOut?.getOrNull(point.index.toInt()) else null
        if (coin == null && waiting == null) return JsonNull
        // Empty, where Bitcoin Core gives bestblock, confirmations, value, scriptPubKey and
        // coinbase; the mempool always counts, with no include_mempool read.
        return JsonObject(emptyMap())
    }

    companion object {
        private val ADDR = Regex("addr\\(([A-Za-z0-9]+)\\)")
        private val QRH = Regex("qrh\\(([1-9A-HJ-NP-Za-km-z]+)/(\\d+)/\\*\\)")

        /** A node on a fresh chain (genesis only); with a [user], calls need its Basic credentials. */
        fun start(user: String = "", password: String = "", chain: Chain = Chain.REGTEST): NodeStandIn =
            NodeStandIn(Ledger(chain), user, password)
    }
}

/** Takes [tx] into [ledger]'s mempool; as Core does, a transaction it already holds is answered with its txid. */
fun send(ledger: Ledger, tx: Transaction): JsonElement {
    if (!ledger.holds(tx)) {
        try {
            ledger.accept(tx)
        } catch (r: Refusal) {
            throw RpcError(r.code, r.message ?: "")
        }
    }
    return JsonPrimitive(tx.txid.value.toHex())
}
