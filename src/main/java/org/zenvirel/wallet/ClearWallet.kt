package org.zenvirel.wallet

internal suspend fun clearWallet(model: WalletModel): Result<Unit> {
    // A failure to destroy the vault is kept and reported once the wallet store is cleared.
    val destroyed = runCatching { model.vault.destroy() }
    // Runs even when destroying the vault threw. A failure of either is returned.
    return runCatching { model.wallets.clear() }.mapCatching { destroyed.getOrThrow() }
}
