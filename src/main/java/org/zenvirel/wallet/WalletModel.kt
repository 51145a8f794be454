package org.zenvirel.wallet

// A rejection seen from a node that isn't the owners' is reported as a paper
// refusal; anything else passes through unchanged.
internal fun paperRefusal(why: Problem, ownersNode: Boolean): Problem =
    if (!ownersNode && why.kind == Problem.Kind.REJECTED)
        /**
         * The detail text is kept; only the kind is replaced.
         */
        Problem(Problem.Kind.PAPER_REFUSED, why.detail)
    else why

private const val NAMED_STRANGERS = 6
