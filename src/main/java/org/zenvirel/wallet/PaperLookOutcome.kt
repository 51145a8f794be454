/*
 * Looks up paper funds from the words and spent set, returning failures as a Result.
 */
package org.zenvirel.wallet

internal suspend fun paperLookOutcome(engine: Gateway, words: List<String>, spent: Set<String>): Result<PaperFound> =
    runCatching { engine.paperLook(words, spent) }
