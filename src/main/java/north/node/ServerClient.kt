package north.node

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * A client for the hosted wallet server.
 *
 * It speaks as [NodeClient] does: JSON over an https POST to the setup's URL, a method and its params, and
 * back a result or an error with a code. Amounts are in coins, as a node writes them. A refusal arrives as a
 * [NodeError]: code -3 when the addresses hold more coins than the server lists, -2 when the chain moved while
 * the server read, HTTP 400 when an address is not of the server's chain.
 *
 * Every reading carries the tip it was taken at (tip, tiphash) and may carry the server's revision.
 *
 * Everything this class receives from the server is checked before it is handed on.
 */
class ServerClient(url: String, private val timeoutMs: Int) {

    private val server = NodeClient(url, "", "", timeoutMs)

    private fun listed(addresses: List<String>) = buildJsonArray { addresses.forEach { add(JsonPrimitive(it)) } }

    // A read timeout of 0 would wait forever, so it is at least 1 ms.
    private fun ms(millis: Long): Int = millis.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()

    private fun JsonObject.tip() = NodeClient.height(getValue("tip"))

    private fun JsonObject.tipHash() = NodeClient.id(getValue("tiphash").jsonPrimitive.content)

    private fun JsonObject.revision() = get("revision")?.takeUnless { it is JsonNull }?.jsonPrimitive?.long

    // A net amount may be negative; its size is checked as any amount.
    private fun signed(e: JsonElement): Long {
        val text = e.jsonPrimitive.content
        return if (text.startsWith("-")) -NodeClient.sats(JsonPrimitive(text.drop(1))) else NodeClient.sats(e)
    }

    /** The moves at [addresses], waiting ones first, then newest first; at most [most]. */
    fun history(addresses: List<String>, most: Int): ServerHistory = shaped("history") {
        val obj = server.call("history", buildJsonArray { add(listed(addresses)); add(JsonPrimitive(most)) }).jsonObject
        val moves = obj.getValue("moves").jsonArray.map { it.jsonObject }.map { m ->
            val height = m["height"]?.takeUnless { it is JsonNull }?.let { NodeClient.height(it) }
            val confirmations = m.getValue("confirmations").jsonPrimitive.int
            // A move waits (no height, no confirmation) or is confirmed (a height, confirmations).
            require((height == null) == (confirmations == 0) && confirmations >= 0)
            ServerMove(
                txid = NodeClient.id(m.getValue("txid").jsonPrimitive.content),
                netSat = signed(m.getValue("net")),
                feeSat = m["fee"]?.takeUnless { it is JsonNull }?.let { NodeClient.sats(it) },
                height = height,
                confirmations = confirmations,
                time = m["time"]?.takeUnless { it is JsonNull }?.jsonPrimitive?.long,
            )
        }
        // One line per transaction, and no more lines than asked for.
        if (moves.size > most || moves.map { it.txid }.toSet().size != moves.size) {
            throw NodeError(200, null, "the server sent a history that cannot be")
        }
        ServerHistory(obj.tip(), obj.tipHash(), moves, obj.getValue("complete").jsonPrimitive.boolean, obj.revision())
    }

    /** Which of [addresses] were ever paid. */
    fun activity(addresses: List<String>): ServerActivity = shaped("activity") {
        val obj = server.call("activity", buildJsonArray { add(listed(addresses)) }).jsonObject
        val used = obj.getValue("used").jsonArray.map { it.jsonPrimitive.content }.toSet()
        if (!addresses.containsAll(used)) throw NodeError(200, null, "the server named an address it was not asked about")
        ServerActivity(obj.tip(), obj.tipHash(), used, obj.revision())
    }

    /** The confirmed unspent outputs at [addresses]. */
    fun utxos(addresses: List<String>): ServerCoins = shaped("utxos") {
        val obj = server.call("utxos", buildJsonArray { add(listed(addresses)) }).jsonObject
        val utxos = NodeClient.utxos(obj.getValue("utxos").jsonArray)
        NodeClient.total(utxos.map { it.amountSat })
        ServerCoins(obj.tip(), obj.tipHash(), utxos, obj.revision())
    }

    /** Whether the server has [txid], waiting or confirmed. */
    fun known(txid: String, millis: Long = timeoutMs.toLong()): Boolean {
        require(NodeClient.isId(txid)) { "this is not a transaction id" }
        return shaped("known") {
            server.call("known", buildJsonArray { add(JsonPrimitive(txid)) }, ms(millis)).jsonPrimitive.boolean
        }
    }

    fun tipHeight(): Int = shaped("tip") { NodeClient.height(server.call("tip")) }

    /** What the server makes of the transaction, without sending it on. */
    fun validate(hex: String, millis: Long): ServerVerdict = shaped("validate") {
        val obj = server.call("validate", buildJsonArray { add(JsonPrimitive(hex)) }, ms(millis)).jsonObject
        ServerVerdict(
            allowed = obj.getValue("allowed").jsonPrimitive.boolean,
            reason = obj["reason"]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content?.let { NodeClient.clean(it) },
        )
    }

    /** Sends the transaction on; its txid. */
    fun broadcast(hex: String, millis: Long): String = shaped("broadcast") {
        NodeClient.id(server.call("broadcast", buildJsonArray { add(JsonPrimitive(hex)) }, ms(millis)).jsonPrimitive.content)
    }
}
