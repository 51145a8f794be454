// Stands in for the hosted wallet server: https on localhost, speaking ServerClient's protocol over the chain
// a NodeStandIn keeps (its Ledger, read in-process). Refusals as the protocol has them: HTTP 400 for an address
// of another chain, -3 for more coins than the server lists, a node's codes for a refused transaction.
package stubs

import fr.acinq.bitcoin.ByteVector
import fr.acinq.bitcoin.Transaction
import fr.acinq.bitcoin.TxId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import north.core.Qrh
import stubs.Loopback.at
import stubs.Loopback.text

class ServerStandIn private constructor(private val ledger: Ledger, private val most: Int) {
    private val listener = Loopback.serve("", "", ::answer)

    /** "https://localhost:PORT", a server setup's url. */
    val url: String get() = listener.url

    fun stop() = listener.stop()

    private fun answer(method: String, p: JsonArray): JsonElement = synchronized(ledger) {
        when (method) {
            "tip" -> JsonPrimitive(ledger.tip.height)
            "utxos" -> utxos(scripts(p))
            "history" -> history(scripts(p), minOf(p.at(1)?.jsonPrimitive?.int ?: MAX_LINES, MAX_LINES))
            "activity" -> activity(scripts(p))
            "known" -> JsonPrimitive(ledger.find(TxId(p.text(0))) != null)
            "validate" -> validate(Ledger.decode(p.text(0)))
            "broadcast" -> send(ledger, Ledger.decode(p.text(0)) ?: throw RpcError(-22, "TX decode failed"))
            else -> throw RpcError(-32601, "Method not found", 404)
        }
    }

    /** The asked addresses and their scripts; HTTP 400 for one that is not of this chain. */
    private fun scripts(p: JsonArray): Map<String, ByteVector> =
        (p.at(0) ?: throw RpcError(-8, "no addresses")).jsonArray.map { it.jsonPrimitive.content }.associateWith {
            ByteVector(runCatching { Qrh.scriptForAddress(ledger.chain, it) }.getOrElse { _ ->
                throw RpcError(-5, "not an address of ${ledger.name}: $it", 400)
            })
        }

    /** The tip a reading was taken at, and the revision of the chain and mempool it saw. */
    private fun reading(vararg more: Pair<String, JsonElement>) = JsonObject(
        mapOf(
            "tip" to JsonPrimitive(ledger.tip.height),
            "tiphash" to JsonPrimitive(ledger.tip.hash),
            "revision" to JsonPrimitive(ledger.revision),
        ) + more,
    )

    /** The confirmed unspent outputs at the addresses, as a UTXO set scan finds them. */
    private fun utxos(asked: Map<String, ByteVector>): JsonElement {
        val scripts = asked.values.toSet()
        val found = ledger.utxos.filter { it.value.out.publicKeyScript in scripts }.entries
            .sortedWith(compareBy({ it.value.height }, { it.key.txid.value.toHex() }, { it.key.index }))
        if (found.size > most) throw RpcError(-3, "more than $most coins at these addresses")
        return reading("utxos" to JsonArray(found.map { (point, coin) ->
            buildJsonObject {
                put("txid", JsonPrimitive(point.txid.value.toHex()))
                put("vout", JsonPrimitive(point.index))
                put("amount", coins(coin.out.amount.sat))
                put("height", JsonPrimitive(coin.height))
                put("coinbase", JsonPrimitive(coin.coinbase))
                put("scriptPubKey", JsonPrimitive(coin.out.publicKeyScript.toHex()))
            }
        }))
    }

    /**
     * One line per transaction touching the addresses: what it did to them together (net), its fee (none on a
     * coinbase), its height (none while waiting). Waiting ones first, then newest first; at most [lines], and
     * complete says whether that was all.
     */
    private fun history(asked: Map<String, ByteVector>, lines: Int): JsonElement {
        val scripts = asked.values.toSet()
        fun line(tx: Transaction, height: Int?, time: Long?): JsonObject? {
            val spent = if (tx.isCoinbase()) emptyList() else tx.txIn.map { ledger.output(it.outPoint)!! }
            val to = tx.txOut.filter { it.publicKeyScript in scripts }.sumOf { it.amount.sat }
            val from = spent.filter { it.publicKeyScript in scripts }.sumOf { it.amount.sat }
            if (tx.txOut.none { it.publicKeyScript in scripts } && spent.none { it.publicKeyScript in scripts }) return null
            return buildJsonObject {
                put("txid", JsonPrimitive(tx.txid.value.toHex()))
                put("net", coins(to - from))
                put("fee", if (tx.isCoinbase()) JsonNull else coins(spent.sumOf { it.amount.sat } - tx.txOut.sumOf { it.amount.sat }))
                put("height", JsonPrimitive(height))
                put("confirmations", JsonPrimitive(height?.let { ledger.tip.height - it + 1 } ?: 0))
                put("time", JsonPrimitive(time))
            }
        }
        val all = ledger.mempool.values.mapNotNull { line(it.tx, null, null) } +
            ledger.blocks.asReversed().flatMap { m -> m.block.tx.mapNotNull { line(it, m.height, m.time) } }
        return reading("moves" to JsonArray(all.take(lines)), "complete" to JsonPrimitive(all.size <= lines))
    }

    /** The asked addresses anything was ever paid to, confirmed or waiting. */
    private fun activity(asked: Map<String, ByteVector>): JsonElement {
        val paid = ledger.blocks.flatMapTo(HashSet()) { it.scripts } +
            ledger.mempool.values.flatMap { w -> w.tx.txOut.map { it.publicKeyScript } }
        return reading("used" to JsonArray(asked.filterValues { it in paid }.keys.map(::JsonPrimitive)))
    }

    private fun validate(tx: Transaction?): JsonElement = buildJsonObject {
        val reason = if (tx == null) "TX decode failed" else try {
            ledger.check(tx)
            null
        } catch (r: Refusal) {
            r.tested
        }
        put("allowed", JsonPrimitive(reason == null))
        put("reason", JsonPrimitive(reason))
    }

    companion object {
        /** The most history lines one answer carries. */
        const val MAX_LINES = 2000

        /** The hosted server over [node]'s chain; more than [most] coins at the asked addresses is refused (-3). */
        fun start(node: NodeStandIn, most: Int = 20_000): ServerStandIn = ServerStandIn(node.ledger, most)
    }
}
