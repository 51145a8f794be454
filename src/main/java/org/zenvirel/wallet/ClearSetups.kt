package org.zenvirel.wallet

/** Removes every stored setup. */
suspend fun clearSetups(model: WalletModel): Result<Unit> = runCatching { model.setups.clear() }
