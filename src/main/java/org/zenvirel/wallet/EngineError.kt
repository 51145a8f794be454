package org.zenvirel.wallet

/** Carries the engine's failure kind and an optional detail across the Gateway. */
class EngineError(val kind: Problem.Kind, val detail: String = "") : Exception("${kind.name} $detail")
