/*
 * Keeps the wallet's words sealed through SealedBytes. A caller takes a cipher from encryptor or
 * decryptor, has it unlocked, and passes it to store or open. exists and destroy report on and
 * delete the sealed data.
 */
package org.zenvirel.wallet

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

import javax.crypto.Cipher

/**
 * The wallet's words, kept sealed at rest through [SealedBytes] as a single
 * space-separated string.
 */
class WordVault internal constructor(private val sealed: SealedBytes) {
    fun exists(): Boolean = sealed.exists()

    fun encryptor(): Cipher = sealed.encryptor()
    fun store(unlocked: Cipher, words: List<String>) =
        sealed.seal(unlocked, words.joinToString(" ").encodeToByteArray())

    fun decryptor(): Cipher = sealed.decryptor()
    /**
     * Splits on single spaces to undo store's join, so "a b c" gives three words.
     */
    fun open(unlocked: Cipher): List<String> =
        sealed.unseal(unlocked).decodeToString().split(" ")

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun destroy() = sealed.delete()
}
