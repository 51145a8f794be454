package org.zenvirel.wallet

import javax.crypto.Cipher

/**
 * The owner of this wallet, asked to vouch before a key is used.
 *
 * This is the seam between the model and whatever certifies: the phone's own prompt in the app, and an
 * owner supplied by an instrumented test in place of it.
 */
interface Owner {
    /** Asks the owner to confirm they are present. */
    suspend fun present(): Boolean

    /** Unlocks [cipher] and returns it ready for use, or refuses to vouch. */
    suspend fun unlock(cipher: Cipher): Cipher
}
