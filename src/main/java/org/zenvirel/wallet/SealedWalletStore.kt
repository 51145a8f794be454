package org.zenvirel.wallet

import java.io.File

/**
 * Persists the wallet's info, sealed with AES-GCM under a key from [KeyHolder].
 */
internal class SealedWalletStore(
    file: File,
    keys: KeyHolder,
) : WalletStore {
    private val sealed = SealedBytes(file, keys, PURPOSE)

    override fun load(): WalletInfo? = sealed.read()?.decodeToString()?.let(WalletInfo::parse)

    override fun save(info: WalletInfo) = sealed.write(info.toJson().encodeToByteArray())

    override fun clear() = sealed.delete()

    private companion object {
        // This string is bound into every seal, so changing it makes stored wallet files
        // unreadable.
        const val PURPOSE = "north-wallet-info/1"
    }
}
