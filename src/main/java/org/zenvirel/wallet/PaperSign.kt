/*
 * Signs the draft's plan with the found paper funds and words. Only the draft's plan is used, and
 * any exception becomes a failed Result.
 */
package org.zenvirel.wallet

import north.core.SignedSpend

internal suspend fun paperSign(
    engine: Gateway,
    found: PaperFound,
    draft: PaperDraft,
    words: List<String>,
): Result<SignedSpend> = runCatching { engine.paperSign(found, draft.plan, words) }
