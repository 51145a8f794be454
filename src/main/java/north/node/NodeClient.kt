package north.node

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Run [block] against the node's answer.
 *
 * Any exception other than a [NodeError] is reported as an answer in an unknown form, naming
 * [what] was being read.
 */
inline fun <T> shaped(what: String, block: () -> T): T = try {
    block()
} catch (error: NodeError) {
    // A refusal the node wrote out itself passes through unchanged.
    throw error
} catch (e: Exception) {
    // Status 200 marks an answer that arrived but could not be read.
    throw NodeError(
        httpStatus = 200,
        code = null,
        message = "the node sent an answer in an unknown form ($what)",
    )
}

/**
 * A client for a node's JSON-RPC interface.
 *
 * Plain http is allowed only to a private or Tailscale address; anything else must use https.
 *
 * Everything this class receives from the node is checked before it is handed on.
 */
class NodeClient(url: String, private val user: String, private val password: String, private val timeoutMs: Int = 60_000) {

    private val endpoint: URI = URI(url)

    init {
        // "localhost:8332" parses with scheme "localhost" and no host, so it stops here.
        val host = endpoint.host ?: throw IllegalArgumentException("the node address has no host")

        when (endpoint.scheme) {
            "https" -> Unit
            "http" -> if (!isPrivate(host)) throw IllegalArgumentException("plain http is only allowed to a private or Tailscale address; use https for $host")
            else -> throw IllegalArgumentException("the node address must start with https:// or http://")
        }
    }

    private class TooLong : RuntimeException()

    // A 429/503 may carry the server's Retry-After, which call() uses to pace its retries.
    private class Answer(val status: Int, val text: String, val retryAfter: Int?)

    private fun read(stream: InputStream?): String {
        if (stream == null) {
            return ""
        }
        return stream.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(65536)

            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // The limit is checked before the write, so no more than MAX_ANSWER_BYTES is ever
                // buffered. TooLong is a RuntimeException, so it leaves through use, which closes
                // the stream, and once() turns it into a NodeError.
                if (out.size() + count > MAX_ANSWER_BYTES) throw TooLong()
                out.write(buffer, 0, count)
            }
            // The node speaks UTF-8 and the platform default charset need not.
            out.toByteArray().decodeToString()
        }
    }

    // A single request that reports what the node answered, without
    // interpreting it.
    private fun once(method: String, params: JsonArray, readTimeoutMs: Int): Answer {
        val body = buildJsonObject {
            put("jsonrpc", JsonPrimitive("1.0"))
            put("id", JsonPrimitive("north"))
            put("method", JsonPrimitive(method))
            put("params", params)
        }.toString().encodeToByteArray()

        val connection = try {
            (endpoint.toURL().openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"

                // The connect timeout is always the client's, and only the read timeout varies per
                // call.
                connectTimeout = this@NodeClient.timeoutMs
                readTimeout = readTimeoutMs

                // A redirect would take the user credentials somewhere this wallet did not ask.
                instanceFollowRedirects = false

                doOutput = true

                setRequestProperty("Content-Type", "application/json")

                // With an empty user name no Authorization header is sent at all.
                if (user.isNotEmpty()) {
                    val pair = "$user:$password".encodeToByteArray()
                    setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair))
                }
            }
        }
        catch (e: IOException) {
            // No host, no path: a tailnet hostname does not belong on a screen.
            throw NodeError(0, null, "the node cannot be reached (${e.javaClass.simpleName})")
        }

        // Whether the request went out completely; a timeout after that is the node not answering.
        var sent = false
        return try {
            // Writing the body opens the connection, so a timeout before sent is set is a failure
            // to reach the node.
            connection.outputStream.use { it.write(body) }
            sent = true

            val status = connection.responseCode
            // A non-2xx answer can still carry a JSON-RPC error body, so errorStream is read. When
            // it is null, read() gives "" and result() reports it as not JSON.
            val text = read(if (status in 200..299) connection.inputStream else connection.errorStream)
            val retryAfter = connection.getHeaderField("Retry-After")?.trim()?.toIntOrNull()
            connection.disconnect()

            Answer(status, text, retryAfter)
        }
        // A node that sends headers and then stops sending would hang it forever:
        // read timeout is mapped separately so the status line is exact.
        catch (e: java.net.SocketTimeoutException) {
            // The node's socket did not time out while the body was being written, so code -1
            // marks a request that went out and got no answer.
            if (sent) throw NodeError(0, NodeError.TIMEOUT, "the node did not answer in time")
            throw NodeError(0, null, "the node cannot be reached (${e.javaClass.simpleName})")
        }
        catch (e: IOException) {
            throw NodeError(0, null, "the node cannot be reached (${e.javaClass.simpleName})")
        }
        catch (e: TooLong) {
            throw NodeError(200, null, "the node sent an answer that is too long")
        }
    }

    // One JSON-RPC call, its answer checked by result().
    //
    // A busy node -- HTTP 429/503, or a "Scan already in progress" error while
    // another scan holds the node -- is asked again. The loop stays bounded:
    // once MAX_WAIT_MS of waiting has passed, the busy answer is reported.
    fun call(method: String, params: JsonArray = JsonArray(emptyList()), readTimeoutMs: Int = this@NodeClient.timeoutMs): JsonElement {
        var waitedMs = 0L
        while (true) {
            val answer = once(method, params, readTimeoutMs)
            // Only the first 600 characters are searched, so an answer of up to 16 MB is never
            // scanned whole.
            val busy = answer.status == 429 || answer.status == 503 ||
                answer.text.take(600).contains("Scan already in progress")

            // The budget is checked only before a wait, so sleeping can reach 49 s: at 44 s
            // waited, one more 5 s wait runs, then one last request is answered as it comes.
            if (!busy || waitedMs >= MAX_WAIT_MS) {
                return result(method, answer)
            }

            // Trust Retry-After when given (clamped to 1..5 s); default to 2 s.
            val waitS = (answer.retryAfter ?: 2).coerceIn(1, 5)
            val waitMs = waitS * 1000L
            try { Thread.sleep(waitMs) } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw NodeError(0, null, "the node cannot be reached (interrupted)")
            }
            waitedMs += waitMs
        }
    }

    // Interpret a single answer.
    private fun result(method: String, answer: Answer): JsonElement {
        val status = answer.status

        when (status) {
            // These statuses are decided before parsing because their bodies need not be JSON-RPC.
            401 -> throw NodeError(status, null, "the node refused the user name or password")
            403 -> throw NodeError(status, null, "the node does not allow the call $method")
            // Reachable only once the backoff in call() gave up: the node stayed
            // busy for the whole window, so say so honestly.
            429, 503 -> throw NodeError(status, null, "the node is busy")
        }

        // Past those statuses the answer is either the result or a JSON error object.
        //
        // An answer that is not JSON at all is reported by its status and never echoed:
        // it can be an HTML error page.
        val envelope = try {
            // A JSON answer that is not an object, such as an array, also fails here and is
            // reported as not JSON.
            Json.parseToJsonElement(answer.text).jsonObject
        }
        catch (e: Exception) {
            throw NodeError(status, null, "the node sent an answer that is not JSON (HTTP $status)")
        }

        // A missing or null error means success.
        when (val error = envelope["error"]) {
            null, is JsonNull -> Unit
            else -> {
                val cause = error as? JsonObject
                    ?: throw NodeError(status, null, "the node sent an error in an unknown form")

                // Node-controlled text: at most 200 characters, no control characters.
                throw NodeError(
                    httpStatus = status,
                    code = runCatching { cause["code"]?.jsonPrimitive?.int }.getOrNull(),
                    message = clean(runCatching { cause["message"]?.jsonPrimitive?.content }.getOrNull() ?: "error")
                )
            }
        }

        // A missing result comes back as JsonNull, the same as an explicit null.
        return envelope["result"] ?: JsonNull
    }

    // Scans against the same node address run one at a time: every client of
    // one endpoint shares one lock.
    private val scanLock: Any = LOCKS.computeIfAbsent(endpoint.toString()) { Any() }

    fun <T> scanning(block: () -> T): T = synchronized(scanLock) { block() }

    /**
     * A 60 s client timeout yields 120 s for scans, and 180 s stays 180 s.
     */
    val scanTimeoutMs: Int get() = maxOf(timeoutMs, SCAN_TIMEOUT_MS)

    /** The number of blocks on the node's best chain. */
    fun blockCount(): Int = call("getblockcount").jsonPrimitive.int

    /**
     * What the node is and where it is, as one definite answer.
     *
     * Every field is checked on the way in.
     */
    fun chainInfo(): ChainInfo {
        return try {
            val info = call("getblockchaininfo").jsonObject

            return ChainInfo(
                chain = clean(text(info, "chain"), 20),
                blocks = height(info.getValue("blocks")),
                headers = height(info.getValue("headers")),
                syncing = info.getValue("initialblockdownload").jsonPrimitive.boolean,
                bestBlockHash = id(text(info, "bestblockhash"))
            )
        }
        catch (e: NodeError) {
            // NodeError passes through with its status and code. Any other failure, such as a
            // missing key or a wrong type, becomes one generic error.
            throw e
        }
        catch (e: Exception) {
            throw NodeError(200, null, "the node sent an answer in an unknown form (getblockchaininfo)")
        }
    }

    /**
     * What the node finds at these addresses.
     */
    fun balance(addresses: List<String>): Balance {
        if (addresses.isEmpty()) {
            throw IllegalArgumentException("no address to look up")
        }
        // A wallet address is letters and digits. Anything else is not one, and an address travels inside a descriptor this wallet is about to hand to a node.
        require(addresses.all { address -> address.all { it.isLetterOrDigit() } }) {
            "an address contains a character that cannot be in an address"
        }

        return scanDescriptors(addresses.map { "addr($it)" }, window = 1)
    }

    /**
     * What the node makes of this transaction, without putting it on the network.
     *
     * The verdict tells whether the node's policies would accept the transaction, and if not, why.
     */
    fun testAccept(hex: String): Verdict {
        return try {
            val result = call("testmempoolaccept", buildJsonArray {
                add(buildJsonArray { add(JsonPrimitive(hex)) })
            })

            // One transaction was sent, so the answer holds one entry. An empty array throws and
            // is reported as an unknown form.
            val answer = result.jsonArray[0].jsonObject
            val fee = answer["fees"]?.jsonObject

            Verdict(
                allowed = answer.getValue("allowed").jsonPrimitive.boolean,
                vsize = answer["vsize"]?.jsonPrimitive?.int,
                feeSat = fee?.get("base")?.let { sats(it) },
                rejectReason = answer["reject-reason"]?.jsonPrimitive?.content?.let { clean(it) }
            )
        }
        catch (e: NodeError) {
            throw e
        }
        catch (e: Exception) {
            throw NodeError(200, null, "the node sent an answer in an unknown form (testmempoolaccept)")
        }
    }

    /**
     * Broadcasts the transaction and returns its id.
     */
    fun broadcast(hex: String): String {
        return try {
            val result = call("sendrawtransaction", buildJsonArray { add(JsonPrimitive(hex)) })

            // clean stops the answer from smuggling control characters onto a screen.
            clean(result.jsonPrimitive.content, 80)
        }
        catch (e: NodeError) {
            throw e
        }
        catch (e: Exception) {
            throw NodeError(200, null, "the node sent an answer in an unknown form (sendrawtransaction)")
        }
    }

    /**
     * The transaction's confirmations, or null when the node does not have it.
     *
     * An answer without a confirmation count counts as 0.
     *
     * Anything but the node's "not found" verdict — transport, auth, busy — propagates as an error.
     */
    fun confirmations(txid: String): Int? {
        return try {
            val transaction = call(
                "getrawtransaction",
                buildJsonArray {
                    add(JsonPrimitive(txid))
                    add(JsonPrimitive(1)) // verbosity
                }
            )

            // Only NodeError is caught, so a confirmations value that is not an integer escapes as
            // the parser's own exception.
            transaction.jsonObject["confirmations"]?.jsonPrimitive?.int ?: 0
        }
        // -5: the node does not know the transaction.
        catch (e: NodeError) {
            if (e.code != -5) throw e

            null
        }
    }

    /**
     * Whether [txid] is still waiting in this node's mempool. Reads only.
     *
     * Control flow rides ONLY the JSON-RPC error code `-5`, via [NodeError.code]; no message text is ever matched.
     *
     *   - `true`  → the entry is there, the node answers a JSON object.
     *   - `false` → the id is well-formed but the node does not have it (`-5`).
     *   - throws for everything else: transport, auth, busy, malformed id.
     */
    fun waiting(txid: String): Boolean {
        require(isId(txid)) { "this is not a transaction id" }
        return try {
            val entry = call("getmempoolentry", buildJsonArray { add(JsonPrimitive(txid)) })
            // The node answers a JSON object while the transaction is in its
            // mempool. An RPC error is handled by the catch below.
            entry is JsonObject
        } catch (e: NodeError) {
            if (e.code == -5) false else throw e
        }
    }

    /**
     * Whether output [vout] of [txid] is still unspent, counting what the node's mempool spends.
     */
    fun unspent(txid: String, vout: Long): Boolean {
        // An output index is an unsigned 32-bit number, 0..4294967295.
        require(isId(txid) && vout in 0..MAX_VOUT) { "this is not an output" }

        val output = call(
            "gettxout",
            buildJsonArray {
                add(JsonPrimitive(txid))
                add(JsonPrimitive(vout))
                // Include the mempool, so an output spent by an unconfirmed transaction reads as
                // spent.
                add(JsonPrimitive(true))
            }
        )

        // gettxout answers null for an output that does not exist or is already spent.
        return output !is JsonNull
    }

    private fun text(obj: JsonObject, name: String) = obj.getValue(name).jsonPrimitive.content

    companion object {
        // 16 MB: small enough that an endpoint that accepted a connection cannot
        // fill the heap of a wallet that holds keys.
        const val MAX_ANSWER_BYTES = 16 * 1024 * 1024

        // The largest amount, in satoshis, that an answer may carry.
        const val MAX_SAT = 200_000_000_000_000_000L

        // The largest output index.
        const val MAX_VOUT = 4_294_967_295L

        // How long call() keeps waiting on a busy node before giving up.
        const val MAX_WAIT_MS = 45_000L

        // A scan may run long, so its read timeout is at least two minutes.
        const val SCAN_TIMEOUT_MS = 120_000

        private val LOCKS = ConcurrentHashMap<String, Any>()

        // An amount in coins, as the node writes it, turned into satoshis exactly.
        fun sats(e: JsonElement): Long {
            val content = e.jsonPrimitive.content
            // A length cap keeps BigDecimal from working on an arbitrarily long numeral.
            if (content.length > 40) {
                throw NodeError(200, null, "the node sent an amount that cannot exist")
            }
            val value = try {
                // "0.00012345" becomes 12345. "0.000000001" becomes 0.1 and longValueExact throws,
                // so sub-satoshi precision is refused rather than rounded.
                BigDecimal(content).movePointRight(8).longValueExact()
            }
            catch (ex: Exception) {
                throw NodeError(200, null, "the node sent an amount that cannot exist")
            }
            if (value < 0L || value > MAX_SAT) {
                throw NodeError(200, null, "the node sent an amount that cannot exist")
            }
            return value
        }

        fun total(amounts: Iterable<Long>): Long {
            var sum = 0L
            for (amount in amounts) {
                if (amount < 0L || amount > MAX_SAT) {
                    throw NodeError(200, null, "the node sent an amount that cannot exist")
                }
                // Each amount and the running sum are at most MAX_SAT, so a sum is at most 4 ×
                // 10^17 and cannot overflow a Long before this check.
                sum += amount
                if (sum > MAX_SAT) {
                    throw NodeError(200, null, "the node sent amounts that cannot exist together")
                }
            }
            return sum
        }

        // A transaction or block id: 64 lowercase hex digits.
        fun isId(text: String): Boolean {
            if (text.length != 64) return false
            // Uppercase hex is refused, and id() returns the text unchanged.
            return text.all { it in '0'..'9' || it in 'a'..'f' }
        }

        fun id(text: String): String {
            if (!isId(text)) {
                throw NodeError(200, null, "the node sent something that is not an id")
            }
            return text
        }

        fun height(e: JsonElement): Int {
            val value = e.jsonPrimitive.int
            if (value < 0 || value > 500_000_000) {
                throw NodeError(200, null, "the node sent a height that cannot exist")
            }
            return value
        }

        // Drops control characters and cuts the text to [max] characters.
        fun clean(text: String, max: Int = 200): String =
            text.filter { it >= ' ' && it != '\u007f' }.take(max)

        fun utxos(list: JsonArray): List<Utxo> {
            val seen = HashSet<String>()
            return list.map { it.jsonObject }.map { entry ->
                val txid = id(entry["txid"]!!.jsonPrimitive.content)
                // A missing field throws NullPointerException through !!, and a vout like "1.0"
                // throws NumberFormatException. Neither is turned into a NodeError here.
                val vout = entry["vout"]!!.jsonPrimitive.content.toLong()
                if (vout < 0L || vout > MAX_VOUT) {
                    throw NodeError(200, null, "the node sent an output number that cannot exist")
                }
                // The key is "txid:vout", so a second entry for the same output is refused, not
                // counted twice.
                if (!seen.add("$txid:$vout")) {
                    throw NodeError(200, null, "the node listed the same output twice")
                }
                val script = entry["scriptPubKey"]!!.jsonPrimitive.content
                // At most 200 hex digits, either case, so a script of at most 100 bytes.
                if (script.length > 200 || !script.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                    throw NodeError(200, null, "the node sent a script in an unknown form")
                }
                val amount = sats(entry["amount"]!!)
                val height = height(entry["height"]!!)
                // An entry without a coinbase flag counts as not coinbase.
                val coinbase = entry["coinbase"]?.jsonPrimitive?.boolean ?: false
                Utxo(txid, vout, amount, height, coinbase, script)
            }
        }

        // Loopback, site-local, link-local, or Tailscale's 100.64.0.0/10 range.
        fun isPrivate(host: String): Boolean {
            if (host == "localhost") return true
            // Only literal addresses are resolved; a name is never looked up.
            if (!host.all { it.isDigit() || it == '.' } && !host.contains(':')) return false
            val address = try {
                // URI.host keeps the brackets of an IPv6 literal such as [fd00::1], and getByName
                // wants them gone.
                InetAddress.getByName(host.trim('[', ']'))
            }
            catch (e: Exception) {
                return false
            }
            if (address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress) {
                return true
            }
            val bytes = address.address
            return bytes.size == 4 && (bytes[0].toInt() and 0xff) == 100 && (bytes[1].toInt() and 0xc0) == 64
        }
    }
}
