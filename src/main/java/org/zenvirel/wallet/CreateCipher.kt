package org.zenvirel.wallet

import javax.crypto.Cipher

/** A cipher from the vault for encrypting the words. */
suspend fun createCipher(model: WalletModel): Cipher = model.vault.encryptor()
