package org.zenvirel.wallet

/** Destroys the vault holding the recovery words. */
suspend fun destroyVault(model: WalletModel): Result<Unit> = runCatching { model.vault.destroy() }
