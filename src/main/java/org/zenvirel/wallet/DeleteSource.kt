package org.zenvirel.wallet

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract

/**
 * Deletes the document at [from]. A document the provider refuses to remove
 * reports false instead of throwing.
 */
suspend fun deleteSource(model: WalletModel, from: Uri): Boolean = try {
    DocumentsContract.deleteDocument(model.getApplication<Application>().contentResolver, from)
} catch (e: Exception) {
    // Any Exception maps to false; other throwables still reach the caller.
    false
}
