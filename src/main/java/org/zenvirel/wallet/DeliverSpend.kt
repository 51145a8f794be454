/*
 * Delivers a signed spend through the gateway, capturing any thrown exception in the Result.
 */
package org.zenvirel.wallet

import north.core.SignedSpend

internal fun deliverSpend(gateway: Gateway, spend: SignedSpend): Result<Boolean> =
    runCatching { gateway.deliver(spend) }
