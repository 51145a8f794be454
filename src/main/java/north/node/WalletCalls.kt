package north.node

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** How many descriptors one scan call takes. */
const val SCAN_CHUNK = 250

/** The descriptor set in the array the node takes: a plain string or an object with a range ending at its last key (index from zero). */
private fun ranged(descriptors: List<String>, window: Int): JsonArray {
    // The scan loops never reach this with an empty list, because an empty input makes no groups.
    require(descriptors.isNotEmpty()) { "no descriptor to look up" }

    // The window is at least 1, so window - 1 never gives a negative range end.
    require(window in 1..100_000) { "the range of keys is out of bounds" }

    // Only printable ASCII without quotes or backslashes goes into the command to the node.
    require(descriptors.all { d -> d.all { c -> c in '!'..'~' && c != '"' && c != '\\' } }) {
        "a descriptor contains a character that cannot be in a descriptor"
    }

    return buildJsonArray {
        for (d in descriptors) {
            add(
                if ('*' !in d) {
                    JsonPrimitive(d)
                } else {
                    buildJsonObject {
                        put("desc", JsonPrimitive(d))
                        put("range", buildJsonArray {
                            // The range is inclusive, so it ends at window - 1.
                            add(JsonPrimitive(0))
                            // With a window of 100 the range sent is [0, 99], so 100 keys are
                            // scanned per ranged descriptor.
                            add(JsonPrimitive(window - 1))
                        })
                    }
                },
            )
        }
    }
}

/**
 * A missing field throws here, and the callers' catch turns that into the unknown-form NodeError.
 */
private fun JsonObject.str(name: String): String = this[name]!!.jsonPrimitive.content

/**
 * Reads the unspent outputs of the descriptors; the scan is slow in the node, which is why it gets the scan timeout.
 */
fun NodeClient.scanDescriptors(descriptors: List<String>, window: Int): Balance = scanning {
    val all = ArrayList<Utxo>()
    val seen = HashSet<String>()

    // Int.MAX_VALUE lets the first reported height win minOf; with no descriptors no call is made,
    // and the balance is empty at Int.MAX_VALUE.
    var asOf = Int.MAX_VALUE

    // Duplicates are dropped before chunking, so each descriptor is scanned once; 600 distinct
    // descriptors make groups of 250, 250 and 100.
    for (group in descriptors.distinct().chunked(SCAN_CHUNK)) {
        val params = buildJsonArray { add(JsonPrimitive("start")); add(ranged(group, window)) }

        try {
            val obj = call("scantxoutset", params, scanTimeoutMs).jsonObject

            // Without success the scan has no result.
            if (obj["success"]?.jsonPrimitive?.boolean != true) {
                throw NodeError(200, null, "the node could not finish the scan")
            }

            // Keep the lowest height any call reported.
            asOf = minOf(asOf, NodeClient.height(obj["height"]!!))

            for (u in NodeClient.utxos(obj["unspents"]!!.jsonArray)) {
                // Two overlapping groups could report the same unspent twice and so shift the balance.
                if (!seen.add("${u.txid}:${u.vout}")) {
                    throw NodeError(200, null, "the node listed the same output twice")
                }
                all.add(u)
            }
        } catch (e: NodeError) {
            throw e
        } catch (e: Exception) {
            throw NodeError(200, null, "the node sent an answer in an unknown form (scantxoutset)")
        }
    }

    Balance(asOf, all)
}

/**
 * The blocks relevant to the descriptors, from the given height on.
 */
fun NodeClient.relevantBlocks(descriptors: List<String>, window: Int, fromHeight: Int = 0): RelevantBlocks =
    scanning {
        require(fromHeight >= 0) { "a height is not negative" }

        // Insertion order is kept, and a block reported by several groups is listed once.
        val all = LinkedHashSet<String>()
        var reachedTo = Int.MAX_VALUE

        for (group in descriptors.distinct().chunked(SCAN_CHUNK)) {
            val params = buildJsonArray {
                add(JsonPrimitive("start"))
                add(ranged(group, window))
                add(JsonPrimitive(fromHeight))
            }

            try {
                val obj = call("scanblocks", params, scanTimeoutMs).jsonObject

                // A scan the node did not complete is no result.
                if (obj["completed"]?.jsonPrimitive?.boolean == false) {
                    throw NodeError(200, null, "the node could not finish the scan of blocks")
                }

                // The lowest to_height is kept, so the result only claims heights that every group
                // reached.
                reachedTo = minOf(reachedTo, NodeClient.height(obj["to_height"]!!))

                for (block in obj["relevant_blocks"]!!.jsonArray) {
                    all.add(NodeClient.id(block.jsonPrimitive.content))
                }
            } catch (e: NodeError) {
                throw e
            } catch (e: Exception) {
                throw NodeError(200, null, "the node sent an answer in an unknown form (scanblocks)")
            }
        }

        RelevantBlocks(reachedTo, all.toList())
    }

/**
 * A block with all its transactions: one call per block.
 */
fun NodeClient.block(hash: String): ChainBlock {
    require(NodeClient.isId(hash)) { "this is not a block hash" }

    return try {
        val params = buildJsonArray { add(JsonPrimitive(hash)); add(JsonPrimitive(2)) }

        val obj = call("getblock", params).jsonObject

        fun JsonObject.inputAt(): TxInput =
            TxInput(NodeClient.id(str("txid")), outputNumber(this["vout"]!!.jsonPrimitive.long))

        fun JsonObject.outputAt(): TxOutput = TxOutput(
            vout = outputNumber(this["n"]!!.jsonPrimitive.long),
            amountSat = NodeClient.sats(this["value"]!!),
            script = this["scriptPubKey"]!!.jsonObject.str("hex"),
        )

        // Verbosity 2 gives every transaction with its inputs and outputs.
        fun JsonObject.txsIn(): List<ChainTx> = this["tx"]!!.jsonArray
            .map { it.jsonObject }
            .map { tx ->
                val vin = tx["vin"]!!.jsonArray.map { it.jsonObject }

                // A coinbase input carries no txid or vout, so such a transaction gets no inputs.
                val coinbase = vin.any { "coinbase" in it }

                ChainTx(
                    txid = NodeClient.id(tx.str("txid")),
                    coinbase = coinbase,
                    inputs = if (coinbase) emptyList() else vin.map { it.inputAt() },
                    outputs = tx["vout"]!!.jsonArray.map { it.jsonObject }.map { o -> o.outputAt() },
                )
            }

        fun JsonObject.blockAt(): ChainBlock {
            val txs = txsIn()

            // The node must answer with the block asked for.
            if (NodeClient.id(str("hash")) != hash) {
                throw NodeError(200, null, "the node sent another block than the one asked for")
            }

            return ChainBlock(
                hash = hash,
                height = NodeClient.height(this["height"]!!),
                time = this["time"]!!.jsonPrimitive.long,
                transactions = txs,
            )
        }

        obj.blockAt()
    } catch (e: NodeError) {
        throw e
    } catch (e: Exception) {
        throw NodeError(200, null, "the node sent an answer in an unknown form (getblock)")
    }
}

/** An output number of the chain: inside the set of the numbers a transaction can have. */
private fun outputNumber(n: Long): Long {
    // Output numbers are unsigned 32-bit, so the allowed range is 0 to 4294967295.
    if (n !in 0..NodeClient.MAX_VOUT) {
        throw NodeError(200, null, "the node sent an output number that cannot exist")
    }
    return n
}

/**
 * The hash of the block at the given height.
 */
fun NodeClient.blockHash(height: Int): String {
    require(height >= 0) { "a height is not negative" }

    return try {
        NodeClient.id(call("getblockhash", buildJsonArray { add(JsonPrimitive(height)) }).jsonPrimitive.content)
    } catch (e: NodeError) {
        throw e
    } catch (e: Exception) {
        throw NodeError(200, null, "the node sent an answer in an unknown form (getblockhash)")
    }
}

/**
 * Network hash rate in hashes per second averaged over the given number of blocks.
 */
fun NodeClient.networkHashps(blocks: Int = 120): Double {
    require(blocks in 1..100_000) { "the number of blocks is out of bounds" }

    return try {
        call("getnetworkhashps", buildJsonArray { add(JsonPrimitive(blocks)) }).jsonPrimitive.double
    } catch (e: NodeError) {
        throw e
    } catch (e: Exception) {
        throw NodeError(200, null, "the node sent an answer in an unknown form (getnetworkhashps)")
    }
}

/**
 * The timestamp of a block in the longest chain from its zero-based height.
 */
fun NodeClient.blockTime(height: Int): Long = blockHash(height).let { hash ->
    try {
        call("getblockheader", buildJsonArray { add(JsonPrimitive(hash)) })
            .jsonObject["time"]!!.jsonPrimitive.long
    } catch (e: NodeError) {
        throw e
    } catch (e: Exception) {
        throw NodeError(200, null, "the node sent an answer in an unknown form (getblockheader)")
    }
}
