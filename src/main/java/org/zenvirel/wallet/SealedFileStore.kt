package org.zenvirel.wallet

import java.io.File

/**
 * Persists the setup, sealed with AES-GCM under a key from [KeyHolder].
 */
internal class SealedFileStore(
    file: File,
    keys: KeyHolder,
) : SetupStore {
    private val sealed = SealedBytes(file, keys, PURPOSE)

    override fun load(): Setup? = sealed.read()?.decodeToString()?.let(Setup::parse)

    override fun save(setup: Setup) = sealed.write(setup.toJson().encodeToByteArray())

    override fun clear() = sealed.delete()

    private companion object {
        // This is the GCM associated data, so changing it makes existing setup files fail to open.
        const val PURPOSE = "north-watch-setup/1"
    }
}
