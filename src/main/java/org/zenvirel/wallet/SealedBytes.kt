package org.zenvirel.wallet

import java.io.File
import java.io.FileOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM sealing shared by the stores, bound to a purpose so one store's
 * data cannot be replayed into another: [purpose] travels as the GCM
 * associated data of everything sealed under it.
 *
 * The stored form is `version ‖ nonce length ‖ nonce ‖ ciphertext ‖ tag`,
 * written via a temp file renamed over the old one, so a crash mid-write
 * leaves the previous state intact.
 */
internal class SealedBytes(
    private val file: File,
    private val keys: KeyHolder,
    purpose: String,
) {
    private val aad = purpose.encodeToByteArray()

    fun exists(): Boolean = file.exists()

    /** A cipher ready to seal, creating the key if needed. */
    fun encryptor(): Cipher = Cipher.getInstance(TRANSFORMATION).apply {
        init(Cipher.ENCRYPT_MODE, checkNotNull(keys.key(create = true)))
    }

    fun seal(cipher: Cipher, plain: ByteArray) {
        // A different purpose gives a different tag, so opening this file under another purpose
        // fails authentication.
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plain)
        val iv = cipher.iv
        // The header records exactly IV_BYTES, and the decryptor reads that many bytes from offset
        // 2, so any other nonce length could not be opened.
        check(iv != null && iv.size == IV_BYTES) { "unexpected nonce length" }
        // One lock shared by every instance, so writes never interleave.
        synchronized(WRITING) {
            val tmp = File(file.parentFile, "${file.name}.tmp")
            FileOutputStream(tmp).use { out ->
                out.write(byteArrayOf(VERSION, IV_BYTES.toByte()) + iv + ciphertext)
                out.flush()
                runCatching { out.fd.sync() }
            }
            if (!tmp.renameTo(file)) error("the file could not be written")
        }
    }

    /** A cipher for the existing file, ready to open. Throws [KeyGone] if
     *  the file is there but its key is not. */
    fun decryptor(): Cipher {
        val header = header()
        val key = keys.key(create = false) ?: throw KeyGone()
        return Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, header, 2, IV_BYTES))
        }
    }

    fun unseal(cipher: Cipher): ByteArray {
        val bytes = header()
        cipher.updateAAD(aad)
        // Ciphertext and tag follow the 14 header bytes. A 100-byte file passes 86 bytes, which
        // the cipher opens to 70 plain bytes.
        return cipher.doFinal(bytes, 2 + IV_BYTES, bytes.size - 2 - IV_BYTES)
    }

    /** Seals [plain] in one step. */
    fun write(plain: ByteArray) = seal(encryptor(), plain)

    /** Null when nothing is stored. Throws [KeyGone] when the file exists but
     *  its key does not. */
    fun read(): ByteArray? = if (file.exists()) unseal(decryptor()) else null

    fun delete() {
        // The file goes first, so a stop between the two steps never leaves a file whose key is
        // gone.
        file.delete()
        keys.delete()
    }

    private fun header(): ByteArray {
        val bytes = file.readBytes()
        // The file must hold more than the 14 header bytes. Sealing even empty input adds a
        // 16-byte tag, so real files are at least 30 bytes.
        require(bytes.size > 2 + IV_BYTES && bytes[0] == VERSION && bytes[1] == IV_BYTES.toByte()) {
            "the stored file has an unknown form"
        }
        return bytes
    }

    private companion object {
        const val VERSION: Byte = 1
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        const val TRANSFORMATION = "AES/GCM/NoPadding"

        val WRITING = Any()
    }
}
