package org.zenvirel.wallet

/** Whether the vault holds stored words. */
suspend fun vaultExists(model: WalletModel): Boolean = model.vault.exists()
