package org.zenvirel.wallet

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

/**
 * Where the setup lives between launches.
 */
interface SetupStore {
    /** The stored setup, or null when nothing is set up yet. SetupError when it no longer parses. */
    @Throws(SetupError::class)
    fun load(): Setup?
    fun save(setup: Setup)
    /**
     * These are listed so that Java callers see the key store and I/O failures clear can raise.
     * Kotlin does not force handling.
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun clear()
}
