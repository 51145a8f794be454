/*
 * Returns the self-check output, or, on any throwable, its class name and message.
 */
package org.zenvirel.wallet

import north.core.SelfCheck

internal suspend fun runSelfCheck(): String = try {
    SelfCheck.run()
} catch (err: Throwable) {
    val detail = err.message?.let { ": $it" } ?: ""
    err::class.java.simpleName + detail
}
