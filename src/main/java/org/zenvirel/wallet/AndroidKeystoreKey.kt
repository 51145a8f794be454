package org.zenvirel.wallet

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * A [KeyHolder] over the Android keystore: one AES-256 key for AES/GCM/NoPadding under [alias], which never
 * leaves the keystore. With [strongBox] (the words' key) the key is made in StrongBox where the phone has one,
 * in the ordinary keystore where it has not, and every use of it needs the owner: the cipher it initialises is
 * unlocked through [Owner.unlock] (a CryptoObject for the phone's prompt, biometrics or the device credential).
 */
class AndroidKeystoreKey(private val alias: String, private val strongBox: Boolean = false) : KeyHolder {

    override fun key(create: Boolean): SecretKey? {
        (keyStore().getKey(alias, null) as SecretKey?)?.let { return it }
        if (!create) return null
        if (strongBox) {
            try {
                return generate(inStrongBox = true)
            } catch (_: StrongBoxUnavailableException) {
                // No StrongBox on this phone: the key is made in the ordinary keystore.
            }
        }
        return generate(inStrongBox = false)
    }

    override fun delete() = keyStore().deleteEntry(alias)

    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    private fun generate(inStrongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setIsStrongBoxBacked(inStrongBox)
        if (strongBox) {
            // Timeout 0: each use is vouched for by its own prompt, which the CryptoObject carries.
            spec.setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
        }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER).run {
            init(spec.build())
            generateKey()
        }
    }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
    }
}
