package org.zenvirel.wallet

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import north.core.Chain
import north.core.Qrh

/** A setup key, validated and ready to use: where to find a node, which chain, which addresses. */
data class Setup(
    val url: String,
    val user: String,
    val password: String,
    val chain: Chain,
    val addresses: List<String>,
    /** True for a zenvirel-setup/3 key: a hosted server, not a wallet's own node. */
    val server: Boolean = false,
) {
    /**
     * The host is parsed again on every read. URLs that passed checkedUrl always have one.
     */
    val host: String get() = URI(url).host

    val chainName: String get() = nameOf(chain)

    /** A public setup carries no credentials and is not a hosted server. */
    val isPublic: Boolean get() = user.isEmpty() && !server

    /**
     * The password is masked so that logs and error text never show it.
     */
    override fun toString(): String =
        "Setup(url=$url, user=$user, password=<hidden>, chain=${chainName}, addresses=$addresses" +
            (if (server) ", server" else "") + ")"

    companion object {
        const val FORMAT = "north-watch-setup/1"
        const val FORMAT_2 = "zenvirel-setup/2"
        /** A hosted server: only its URL, no credentials inside. */
        const val FORMAT_3 = "zenvirel-setup/3"
        const val DEFAULT_SERVER = "https://api.setup-server.example"
        /** Upper bound on the key's size. */
        const val MAX_CHARS = 16 * 1024
        /** Upper bound on the number of watched addresses. */
        const val MAX_ADDRESSES = 20

        fun nameOf(chain: Chain): String = when (chain) {
            Chain.MAIN -> "main"
            Chain.REGTEST -> "regtest"
        }

        /** Accepts only https URLs with a host and no user info, query, fragment or path. */
        @Throws(SetupError::class)
        private fun checkedUrl(raw: String?): String {
            val u = raw ?: throw SetupError(SetupError.Reason.BAD_URL)
            val uri = try { URI(u) } catch (_: Exception) { throw SetupError(SetupError.Reason.BAD_URL) }
            if (uri.scheme != "https") throw SetupError(SetupError.Reason.NOT_HTTPS)
            // The path may only be empty or "/". A port of -1 means none was given and is allowed.
            if (uri.host.isNullOrEmpty() || uri.rawUserInfo != null || uri.rawQuery != null ||
                uri.rawFragment != null || (uri.rawPath?.isNotEmpty() == true && uri.rawPath != "/") ||
                uri.port == 0 || uri.port > 65535
            ) throw SetupError(SetupError.Reason.BAD_URL)
            // The string is returned as written, including any trailing "/".
            return u
        }

        /** A public node from a bare URL; https:// is assumed when no scheme is given. */
        @Throws(SetupError::class)
        fun publicNode(url: String, chain: Chain = Chain.MAIN): Setup {
            val trimmed = url.trim()
            if (trimmed.length > 300) throw SetupError(SetupError.Reason.BAD_URL)
            return Setup(checkedUrl(trimmed.takeIf { "://" in it } ?: "https://$trimmed"), "", "", chain, emptyList())
        }

        /** A hosted server from its URL; https:// is assumed when no scheme is given. */
        @Throws(SetupError::class)
        fun server(url: String, chain: Chain = Chain.MAIN): Setup {
            val trimmed = url.trim()
            if (trimmed.length > 300) throw SetupError(SetupError.Reason.BAD_URL)
            return Setup(checkedUrl(trimmed.takeIf { "://" in it } ?: "https://$trimmed"), "", "", chain, emptyList(), server = true)
        }

        /**
         * Read a setup key into a Setup. Every field is checked here. Reads v1, v2 and v3.
         */
        @Throws(SetupError::class)
        fun parse(text: String): Setup {
            // The limit counts raw characters, including surrounding whitespace, before the trim.
            if (text.length > MAX_CHARS) throw SetupError(SetupError.Reason.TOO_LONG)
            val obj = try {
                Json.parseToJsonElement(text.trim()) as? JsonObject
                    ?: throw SetupError(SetupError.Reason.NOT_JSON)
            } catch (e: SetupError) { throw e }
              catch (_: Exception) { throw SetupError(SetupError.Reason.NOT_JSON) }

            // Only JSON strings count here. A number or boolean reads as null, the same as a
            // missing field.
            fun string(name: String): String? = (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

            val format = string("format")
            val v1 = format == FORMAT
            val v2 = format == FORMAT_2
            val v3 = format == FORMAT_3
            // The echoed value is cut to 40 characters so that long input stays out of the error
            // message.
            if (!v1 && !v2 && !v3) throw SetupError(SetupError.Reason.WRONG_FORMAT, format?.take(40) ?: "")

            // v3 carries a "server" section (no credentials); v1/v2 a "node" section.
            val sectionName = if (v3) "server" else "node"
            val otherName = if (v3) "node" else "server"
            // Exactly one section is allowed. A v3 key that also has "node", or a v1/v2 key that
            // also has "server", is refused.
            if (obj.containsKey(otherName) || !obj.containsKey(sectionName)) {
                throw SetupError(SetupError.Reason.WRONG_FORMAT, sectionName)
            }
            val section = obj[sectionName] as? JsonObject
                ?: throw SetupError(SetupError.Reason.WRONG_FORMAT, sectionName)

            // A missing or non-string URL reaches checkedUrl as null and gives BAD_URL.
            val url = checkedUrl(section["url"]?.let { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content })
            if (v3 && (section.containsKey("user") || section.containsKey("password"))) {
                throw SetupError(SetupError.Reason.WRONG_FORMAT, "server")
            }

            // Credentials are required for every v1 key, for a v2 key only when it has a "user" or
            // "password" entry, and never for v3. So a v2 key with neither entry loads as public.
            val carriesCredentials = !v3 && (!v2 || section.containsKey("user") || section.containsKey("password"))
            val user = (section["user"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
            val password = (section["password"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
            if (carriesCredentials) {
                // The user must be 1 to 64 printable ASCII characters, with no space and no ':'.
                if (user.isEmpty() || user.length > 64 || !user.all { ch -> ch <= '~' && ch > ' ' && ch != ':' }) {
                    throw SetupError(SetupError.Reason.BAD_USER)
                }
                // The password must be 1 to 256 characters, with no control character below space
                // and no DEL. Characters above ASCII are accepted.
                if (password.isEmpty() || password.length > 256 || !password.all { ch -> ch >= ' ' && ch != '\u007f' }) {
                    throw SetupError(SetupError.Reason.BAD_PASSWORD)
                }
            }
            val chainName = string("chain")
            val chain = when (chainName) {
                "main" -> Chain.MAIN
                "regtest" -> Chain.REGTEST
                else -> throw SetupError(SetupError.Reason.BAD_CHAIN, chainName?.take(40) ?: "")
            }
            val addressesElem = obj["addresses"]
            if (addressesElem != null && addressesElem !is JsonArray) {
                throw SetupError(SetupError.Reason.BAD_ADDRESS)
            }
            val addressesArray = addressesElem as? JsonArray ?: emptyList<JsonElement>()
            val addresses = addressesArray.map {
                ((it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content)
                    ?: throw SetupError(SetupError.Reason.BAD_ADDRESS)
            }
            // v2 and v3 keys may come without addresses; a v1 key without any is refused.
            if (addresses.isEmpty() && !v2 && !v3) throw SetupError(SetupError.Reason.NO_ADDRESS)
            // The count is taken before duplicates are dropped, so 21 entries are refused even if
            // they name fewer distinct addresses.
            if (addresses.size > MAX_ADDRESSES) throw SetupError(SetupError.Reason.TOO_MANY_ADDRESSES)
            for (a in addresses) {
                // Each address is checked against the chain just read, so the chain must be
                // resolved before this loop.
                try { Qrh.scriptForAddress(chain, a) }
                catch (e: Exception) { throw SetupError(SetupError.Reason.BAD_ADDRESS, a.take(24)) }
            }

            // distinct() keeps the first occurrence of each address, in key order.
            return Setup(url, user, password, chain, addresses.distinct(), v3)
        }
    }

    /**
     * Serialise back to a setup key: v3 for a hosted server, v1 for a node with credentials and
     * addresses, v2 otherwise.
     */
    fun toJson(): String {
        val out = buildJsonObject {
            put("format", JsonPrimitive(
                when {
                    server -> FORMAT_3
                    // A public setup with addresses goes out as v2, because v1 would demand
                    // credentials on reading.
                    !isPublic && addresses.isNotEmpty() -> FORMAT
                    else -> FORMAT_2
                },
            ))
            if (server) put("server", buildJsonObject { put("url", JsonPrimitive(url)) })
            else put("node", buildJsonObject {
                put("url", JsonPrimitive(url))
                // User and password are written only when the setup is not public, so a v2 key
                // written here reads back with the same credentials.
                if (!isPublic) {
                    put("user", JsonPrimitive(user))
                    put("password", JsonPrimitive(password))
                }
            })
            put("chain", JsonPrimitive(chainName))
            put("addresses", buildJsonArray {
                addresses.forEach { add(JsonPrimitive(it)) }
            })
        }
        return out.toString()
    }
}
