package org.zenvirel.wallet

/**
 * The recovery words. [toString] never reveals them, so they cannot leak
 * through logs or string templates.
 */
class SecretWords(val words: List<String>) {
    /**
     * Only toString is masked. Reading words directly still returns them.
     */
    override fun toString(): String = "<recovery words>"
}
