// Stands in for the Android keystore: the "AndroidKeyStore" security provider that a phone has and the JVM
// Robolectric runs in lacks. It holds AES keys in memory for the life of the JVM, made by a KeyGenerator that
// takes a KeyGenParameterSpec; the keys are plain AES keys, so the JVM's own AES/GCM/NoPadding Cipher uses them.
// There is no StrongBox here: a spec asking for one is refused with StrongBoxUnavailableException, as on a phone
// without one. User authentication is left to the Owner (OwnerStandIn), which vouches for every use.
package stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "keystore stand-in for the JVM") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    private class Entry(val key: SecretKey, val made: Date = Date())

    /** KeyStore "AndroidKeyStore": secret-key entries by alias, nothing else. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("only secret keys are kept")
            keys[alias] = Entry(key)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("keys cannot be imported in wrapped form")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("certificates are not kept")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.made
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
    }

    /** KeyGenerator "AES": a fresh random key of the spec's size, kept under the spec's alias. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
            val size = if (params.keySize == -1) 128 else params.keySize
            if (size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size $size")
            if (params.purposes and (KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT) == 0) {
                throw InvalidAlgorithmParameterException("the key must encrypt or decrypt")
            }
            spec = params
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this machine")
            val bytes = ByteArray((if (spec.keySize == -1) 128 else spec.keySize) / 8).also(random::nextBytes)
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = Entry(it) }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        private val keys = ConcurrentHashMap<String, Entry>()

        /** Registers the provider first in this JVM, in place of any other of its name. */
        fun install() {
            if (Security.getProvider(NAME) is AndroidKeyStoreStandIn) return
            Security.removeProvider(NAME)
            Security.insertProviderAt(AndroidKeyStoreStandIn(), 1)
        }
    }
}
