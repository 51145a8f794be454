/*
 * Interface that loads, saves and clears the stored WalletInfo. load may return null, and clear
 * declares keystore and IO exceptions.
 */
package org.zenvirel.wallet

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

/** Persists the app's [WalletInfo]. */
interface WalletStore {
    fun load(): WalletInfo?
    fun save(info: WalletInfo)

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun clear()
}
