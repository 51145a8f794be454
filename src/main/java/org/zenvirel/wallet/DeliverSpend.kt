package org.zenvirel.wallet

import north.core.SignedSpend

/**
 * The Boolean comes from deliver. An exception becomes a failure, not false.
 */
internal suspend fun deliverSpend(engine: Gateway, spend: SignedSpend): Result<Boolean> =
    runCatching { engine.deliver(spend) }
