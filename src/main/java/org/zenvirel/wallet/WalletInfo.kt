package org.zenvirel.wallet

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import north.core.Chain
import north.core.WatchKey
import north.node.NodeClient

/**
 * What a wallet file holds: the network, the watch key, the next unused key numbers, values last received
 * from the node and the payments that are still being tracked.
 */
data class WalletInfo(
    val chain: Chain,
    val xpub: String,
    /**
     * The first unused number in the external chain (the one for the addresses you hand out) and in the internal
     * one (change).
     */
    val receiveIndex: Int = 0,
    val changeIndex: Int = 0,
    /** The hash rate last received from the node, such as "36 TH/s"; empty until one is known. */
    val hashrate: String = "",
    /** The last exchange rate received from the node and the currency code ("USD") it is in. */
    val price: String = "",
    val currency: String = "",
    /** Whether to lock the wallet when it is opened. */
    val lockOnOpen: Boolean = true,
    /** Waiting payments: sent, but not yet confirmed. */
    val pending: List<Pending> = emptyList(),
    /** The key number up to which addresses are watched for incoming payments. */
    val lookTo: Int = 0,
    /** Payments that did not go through. */
    val dropped: List<Dropped> = emptyList(),
) {
    /** Dropped payments none of whose inputs is used by a waiting payment. */
    val unanswered: List<Dropped> get() = dropped.filter { d ->
        pending.none { p -> p.inputs.any { it in d.inputs } }
    }

    /** How many key numbers to watch: the highest used one plus [GAP]. */
    val window: Int get() = maxOf(receiveIndex, changeIndex) + GAP

    /** Parses the key for the chain. An invalid key here is a reason to refuse the file. */
    fun watchKey(): WatchKey = WatchKey.parse(xpub, chain)

    /**
     * Writes every field parse reads back. Dropped entries carry no "unsure", since Dropped holds
     * no such value.
     */
    fun toJson(): String = buildJsonObject {
        put("format", FORMAT)
        put("chain", Setup.nameOf(chain))
        put("xpub", xpub)
        put("receiveIndex", receiveIndex)
        put("changeIndex", changeIndex)
        put("hashrate", hashrate)
        put("price", price)
        put("currency", currency)
        put("lockOnOpen", lockOnOpen)
        put("lookTo", lookTo)
        put("pending", buildJsonArray {
            pending.forEach { p ->
                add(buildJsonObject {
                    put("txid", p.txid)
                    put("sent", p.sentSat)
                    put("fee", p.feeSat)
                    put("inputs", buildJsonArray { p.inputs.forEach { add(JsonPrimitive(it)) } })
                    put("unsure", p.unsure)
                    put("at", p.atMillis)
                    put("in", p.inputSat)
                })
            }
        })
        put("dropped", buildJsonArray {
            dropped.forEach { d ->
                add(buildJsonObject {
                    put("txid", d.txid)
                    put("sent", d.sentSat)
                    put("fee", d.feeSat)
                    put("inputs", buildJsonArray { d.inputs.forEach { add(JsonPrimitive(it)) } })
                    put("at", d.atMillis)
                    put("in", d.inputSat)
                })
            }
        })
    }.toString()

    companion object {
        // parse refuses any other value, so changing this makes existing files unreadable.
        const val FORMAT = "north-wallet-info/1"

        /** Extra key numbers watched past the highest used one. */
        const val GAP = 20

        /** The most waiting payments a file may hold. */
        const val MAX_PENDING = 200

        /** The upper bound for [lookTo] read from a file. */
        const val MAX_LOOK = 5000

        /** The most payments that did not go through a file may hold. */
        const val MAX_DROPPED = 50

        /** One hour, in milliseconds. */
        const val LONG_WAIT_MILLIS = 60L * 60 * 1000

        // Any malformed file throws instead of falling back to defaults: a non-object root, an
        // unknown format, a chain name matching no entry, or a missing xpub, receiveIndex or
        // changeIndex. Out-of-range numbers are refused, not clamped.
        fun parse(text: String): WalletInfo {
            val obj = Json.parseToJsonElement(text) as JsonObject
            // Yields null for a missing key and for a non-string value, so a numeric "xpub" fails
            // like a missing one.
            fun str(k: String) = (obj[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
            if (str("format") != FORMAT) throw IllegalArgumentException("unknown form of the wallet file")
            // single() also throws if no chain name matches.
            val chain = Chain.entries.single { Setup.nameOf(it) == str("chain") }
            val info = WalletInfo(
                chain = chain,
                xpub = str("xpub")!!,
                receiveIndex = (obj["receiveIndex"] as JsonPrimitive).intOrNull ?: 0,
                changeIndex = (obj["changeIndex"] as JsonPrimitive).intOrNull ?: 0,
                hashrate = str("hashrate") ?: "",
                price = str("price") ?: "",
                currency = str("currency") ?: "",
                lockOnOpen = (obj["lockOnOpen"] as? JsonPrimitive)?.booleanOrNull ?: true,
                lookTo = (obj["lookTo"] as? JsonPrimitive)?.intOrNull ?: 0,
            )
            // Both ends are inclusive: 100000 passes, -1 and 100001 throw.
            if (info.receiveIndex !in 0..100_000 ||
                info.changeIndex !in 0..100_000)
                throw IllegalArgumentException("a key number is out of bounds")
            if (info.lookTo !in 0..MAX_LOOK)
                throw IllegalArgumentException("the number of keys to look at is out of bounds")
            // Called only so a bad key throws while loading; the parsed key is discarded.
            info.watchKey()  // the key must be valid here, and not when it is first asked for
            val pending = payments(obj, "pending")
            // Counted only after every item has passed its own checks, so a damaged item throws
            // before a too-long list does.
            if (pending.size > MAX_PENDING)
                throw IllegalArgumentException("too many waiting payments")
            // Dropped payments go through the same checks as waiting ones; their "unsure" value is
            // read but then discarded.
            val dropped = payments(obj, "dropped").map {
                Dropped(it.txid, it.sentSat, it.feeSat, it.inputs, it.atMillis, it.inputSat)
            }
            if (dropped.size > MAX_DROPPED)
                throw IllegalArgumentException("too many payments that did not go through")
            return info.copy(pending = pending, dropped = dropped)
        }

        // A missing or non-array key gives an empty list, but every element must be an object.
        // Inputs become a set, so a repeated input is kept once.
        private fun payments(obj: JsonObject, key: String): List<Pending> {
            // The file is not trusted: every txid, amount and input is checked before use.
            return (obj[key] as? JsonArray)?.map { it as JsonObject }?.map { item ->
                Pending(
                    inputs = (item["inputs"] as JsonArray).map { (it as JsonPrimitive).content }.toSet(),
                    txid = (item["txid"] as JsonPrimitive).content,
                    sentSat = (item["sent"] as JsonPrimitive).longOrNull ?: -1,
                    feeSat = (item["fee"] as JsonPrimitive).longOrNull ?: -1,
                    unsure = (item["unsure"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    atMillis = (item["at"] as? JsonPrimitive)?.longOrNull ?: 0,
                    // Files written before "in" existed get 0; anything that is not a number
                    // gives -1, which is refused below.
                    inputSat = if (item["in"] == null) 0
                        else (item["in"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: -1,
                ).also {
                    // Each amount must lie in 0..200_000_000_000_000_000 inclusive. A non-numeric
                    // "sent" or "fee" becomes -1 and fails here.
                    if (!NodeClient.isId(it.txid)
                        || it.sentSat !in 0L..NodeClient.MAX_SAT
                        || it.feeSat !in 0L..NodeClient.MAX_SAT
                        || it.inputSat !in 0L..NodeClient.MAX_SAT)
                        throw IllegalArgumentException("a waiting payment is damaged")
                    // Every input must be "txid:index" with a 32-bit index, and a payment needs at least one.
                    if (it.inputs.isEmpty() || it.inputs.any { input ->
                            !NodeClient.isId(input.substringBefore(':')) ||
                                input.substringAfter(':', "").toLongOrNull()
                                    ?.let { n -> n in 0L..NodeClient.MAX_VOUT } != true
                        }) throw IllegalArgumentException("a waiting payment is damaged")
                }
            } ?: emptyList()
        }
    }
}
