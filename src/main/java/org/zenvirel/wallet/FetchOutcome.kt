/*
 * Fetches a snapshot for the wallet, which may be null, and wraps any exception in a Result.
 */
package org.zenvirel.wallet

internal suspend fun fetchOutcome(engine: Gateway, wallet: WalletInfo?): Result<Snapshot> =
    runCatching { engine.fetch(wallet) }
