package org.zenvirel.wallet

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import north.core.Plan

/**
 * Lays out the summary fields of a plan: the recipient, amount, fee, change (when shown and
 * non-zero), input count and size.
 */
@Composable
private fun PlanFields(plan: Plan, to: String, sentSat: Long, showChange: Boolean = true) {
    Text(stringResource(R.string.send_to), style = MaterialTheme.typography.labelMedium)
    Mono(to)
    // The amount comes from sentSat, not from the plan.
    Field(stringResource(R.string.send_amount), Format.coins(sentSat), "plan-amount")
    Field(stringResource(R.string.send_fee), Format.coins(plan.feeSat), "plan-fee")
    // Change gets a row only when the caller allows it and the amount is positive, so zero change
    // shows nothing.
    if (showChange && plan.changeSat > 0) {
        Field(stringResource(R.string.send_change), Format.coins(plan.changeSat))
    }
    Field(stringResource(R.string.send_inputs), plan.inputs.size.toString())
    Field(stringResource(R.string.send_size), "${plan.vsize} vB")
}
