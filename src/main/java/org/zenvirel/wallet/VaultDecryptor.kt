/*
 * Gets the vault's decryption cipher. Exceptions propagate to the caller.
 */
package org.zenvirel.wallet

import javax.crypto.Cipher

internal suspend fun vaultDecryptor(model: WalletModel): Cipher = model.vault.decryptor()
