package org.zenvirel.wallet

import north.core.Plan

/**
 * A send drafted on paper: the [plan], the address it pays [to], and where the rest goes, if anywhere.
 */
data class PaperDraft(val plan: Plan, val to: String, val restTo: String?)
