package org.zenvirel.wallet

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

/**
 * Where the wallet's secret key lives: fetched when needed, created on request, deleted at reset.
 */
interface KeyHolder {
    /**
     * The key, or `null`. When [create] is true and there is none, a fresh one is made; when [create]
     * is false and there is none, nothing is made and `null` comes back.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun key(create: Boolean): SecretKey?

    /** Deletes the key, so whatever was sealed under it can no longer be opened. */
    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
    )
    /**
     * After this, key(false) should return null until key(true) makes a new key.
     */
    fun delete()
}
