// Stands in for the network between the app and its node or hosted server: a self-signed certificate for
// localhost, made at the first start and trusted by this JVM (HttpsURLConnection's default socket factory),
// and a JSON-RPC listener over https on a free localhost port, answering as Core's HTTP server does.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A JSON-RPC error: Core's code and message, sent with [status]. */
class RpcError(val code: Int, message: String, val status: Int = 500) : Exception(message)

/** One listener on localhost; [url] has no path. */
class Listener(private val server: HttpsServer, private val threads: ExecutorService) {
    val url: String get() = "https://localhost:${server.address.port}"

    fun stop() {
        server.stop(0)
        threads.shutdownNow()
    }
}

object Loopback {
    private const val PASSWORD = "loopback"

    /** Server and client side at once: the localhost key, and trust in its certificate beside the usual ones. */
    private val context: SSLContext by lazy {
        val store = File.createTempFile("localhost", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val run = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "30", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val said = run.inputStream.readBytes().decodeToString()
        check(run.waitFor() == 0) { "keytool failed: $said" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        store.delete()
        val own = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("localhost", keys.getCertificate("localhost"))
        }
        fun manager(trusted: KeyStore?) = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(trusted) }.trustManagers.filterIsInstance<X509TrustManager>().first()
        val mine = manager(own)
        val usual = manager(null)
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                usual.checkClientTrusted(chain, authType)

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = try {
                mine.checkServerTrusted(chain, authType)
            } catch (e: CertificateException) {
                usual.checkServerTrusted(chain, authType)
            }

            override fun getAcceptedIssuers() = usual.acceptedIssuers + mine.acceptedIssuers
        }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }
        SSLContext.getInstance("TLS").apply { init(factory.keyManagers, arrayOf(trust), null) }
            .also { HttpsURLConnection.setDefaultSSLSocketFactory(it.socketFactory) }
    }

    /**
     * Starts a listener that hands each call's method and params to [answer]. With a [user], a request without
     * its Basic credentials gets 401 and no body.
     */
    fun serve(user: String, password: String, answer: (String, JsonArray) -> JsonElement): Listener {
        val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        val threads = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.executor = threads
        val expected = "Basic " + Base64.getEncoder().encodeToString("$user:$password".encodeToByteArray())
        // An empty user lets every request through unchecked, whereas Bitcoin Core always asks for
        // credentials and takes them from its cookie file when none are configured.
        server.createContext("/") { exchange -> exchange.use { reply(it, user.isEmpty() || it.requestHeaders.getFirst("Authorization") == expected, answer) } }
        server.start()
        return Listener(server, threads)
    }

    private fun reply(exchange: HttpExchange, allowed: Boolean, answer: (String, JsonArray) -> JsonElement) {
        if (!allowed) {
            exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"jsonrpc\"")
            exchange.sendResponseHeaders(401, -1)
            return
        }
        var id: JsonElement = JsonNull
        val (status, result, error) = try {
            if (exchange.requestMethod != "POST") throw RpcError(-32600, "JSON-RPC server handles only POST requests", 405)
            // A body that is a JSON array ends here as a parse error, where Bitcoin Core takes it
            // as a batch and answers each call in it.
            val request = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }
                .getOrElse { throw RpcError(-32700, "Parse error", 400) }
            id = request["id"] ?: JsonNull
            val method = (request["method"] as? JsonPrimitive)?.content ?: throw RpcError(-32600, "Method must be a string", 400)
            val params = request["params"] as? JsonArray ?: JsonArray(emptyList())
            Triple(200, answer(method, params), JsonNull)
        } catch (e: RpcError) {
            Triple(e.status, JsonNull, error(e.code, e.message ?: ""))
        } catch (e: Exception) {
            // A parameter of the wrong type or form.
            Triple(500, JsonNull, error(-8, "Invalid parameter: ${e.message ?: e.javaClass.simpleName}"))
        }
        val body = (buildJsonObject {
            put("result", result)
            put("error", error)
            put("id", id)
        }.toString() + "\n").encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun error(code: Int, message: String) = buildJsonObject {
        put("code", JsonPrimitive(code))
        put("message", JsonPrimitive(message))
    }

    /** Parameter [i], or null when absent or null. */
    fun JsonArray.at(i: Int): JsonElement? = getOrNull(i)?.takeUnless { it is JsonNull }

    fun JsonArray.text(i: Int): String = at(i)?.jsonPrimitive?.content ?: throw RpcError(-1, "missing parameter ${i + 1}")
}
