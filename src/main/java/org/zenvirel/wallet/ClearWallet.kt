package org.zenvirel.wallet

internal suspend fun clearWallet(model: WalletModel): Result<Unit> {
    // A failure to destroy the vault is ignored; only clearing the wallet store is reported.
    runCatching { model.vault.destroy() }
    // Runs even when destroying the vault threw. Only this outcome is returned.
    return runCatching { model.wallets.clear() }
}
