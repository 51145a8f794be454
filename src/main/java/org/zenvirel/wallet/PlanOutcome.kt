/*
 * Builds a spend plan for the wallet. A null sat is passed on unchanged, and any exception becomes
 * a failed Result.
 */
package org.zenvirel.wallet

import north.core.Plan

internal suspend fun planOutcome(
    engine: Gateway,
    wallet: WalletInfo,
    to: String,
    sat: Long?,
    feeRate: Long,
    used: Set<String>,
): Result<Plan> = runCatching { engine.plan(wallet, to, sat, feeRate, used) }
