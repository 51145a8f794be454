/*
 * Reads a content URI as UTF-8 text. It returns null when the stream can't be opened or when any
 * exception occurs.
 */
package org.zenvirel.wallet

import android.app.Application
import android.net.Uri

internal suspend fun readUriText(model: WalletModel, uri: Uri): String? = try {
    model.getApplication<Application>().contentResolver.openInputStream(uri)?.use { stream ->
        // Reads at most 65,537 bytes of the file.
        val buf = ByteArray(65_537)
        var n = 0
        // Loops because one read may return fewer bytes than asked. It stops at end of stream or
        // when the buffer is full.
        while (n < buf.size) {
            val read = stream.read(buf, n, buf.size - n)
            if (read < 0) break
            n += read
        }
        buf.decodeToString(0, n)
    }
} catch (_: Exception) {
    null
}
