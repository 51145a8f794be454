package org.zenvirel.wallet

/**
 * The owner did not vouch for the access, with an optional [detail].
 */
class OwnerRefused(val detail: String = "") : Exception("the owner did not unlock")
