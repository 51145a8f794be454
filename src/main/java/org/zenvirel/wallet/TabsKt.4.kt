package org.zenvirel.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType

/**
 * Shows one of two stages: while state.paper is null it asks for the words and looks the wallet
 * up; once a wallet is loaded it collects where the coins go, drafts the send, then confirms it.
 */
@Composable
private fun PaperBlock(payout: String?, state: WalletState, model: WalletModel) {
    val words = remember { mutableStateOf("") }
    val to = remember { mutableStateOf("") }
    val keep = remember { mutableStateOf("") }
    val rest = remember { mutableStateOf("") }
    val fee = remember { mutableStateOf(1L) }
    WalletCard(
        stringResource(R.string.paper_title),
        stringResource(pick(R.string.paper_hint, R.string.paper_hint_server))
    ) {
        Text(
            stringResource(pick(R.string.paper_text, R.string.paper_text_server)),
            style = MaterialTheme.typography.bodySmall
        )

        state.paperTxid?.let { txid ->
            Text(stringResource(pick(R.string.sent_text, R.string.sent_text_server)))
            Mono(txid, "paper-txid")
            // Offered only after a send, while no wallet is loaded and no request is in flight.
            if (state.paper == null && !state.paperBusy) {
                TextButton(model::refreshPaper) {
                    Text(stringResource(pick(R.string.paper_check_again, R.string.paper_check_again_server)))
                }
            }
        }

        val paper = state.paper
        if (paper == null) {
            // Every edit in this card clears the feedback, so an earlier problem never stays
            // beside changed input.
            OutlinedTextField(
                value = words.value,
                onValueChange = { words.value = it; model.clearPaperFeedback() },
                label = { Text(stringResource(pick(R.string.paper_words_label, R.string.paper_words_label_server))) },
                modifier = Modifier.fillMaxWidth().testTag("paper-words"),
                keyboardOptions = secretKeyboard,
                minLines = 3,
            )
            ProblemCard(state.paperProblem, "paper-problem")
            if (state.paperBusy) Busy(pick(R.string.asking_node, R.string.asking_server))
            Button(
                onClick = { model.openPaper(words.value) },
                enabled = words.value.isNotBlank() && !state.paperBusy,
                modifier = Modifier.testTag("paper-look"),
            ) { Text(stringResource(pick(R.string.paper_look, R.string.paper_look_server))) }
            // Ends the card here, so the send fields and the Done button appear only after a paper
            // wallet has been loaded.
            return@WalletCard
        }

        Mono(paper.address)
        Field(stringResource(R.string.spendable), Format.coins(paper.spendableSat), "paper-spendable")
        if (paper.immatureSat > 0) {
            Field(stringResource(R.string.immature), Format.coins(paper.immatureSat))
        }

        // Without a payout address the typed address is where the coins go.
        val target = payout ?: to.value
        // With a payout address the destination is shown read-only; the typed field appears only
        // when there is none.
        if (payout != null) {
            Text(stringResource(R.string.paper_to_wallet), style = MaterialTheme.typography.labelMedium)
            Mono(payout)
        } else {
            OutlinedTextField(
                value = to.value,
                onValueChange = { to.value = it; model.clearPaperFeedback() },
                label = { Text(stringResource(R.string.paper_to)) },
                modifier = Modifier.fillMaxWidth().testTag("paper-to"),
                textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
        }

        OutlinedTextField(
            value = keep.value,
            onValueChange = { keep.value = it; model.clearPaperFeedback() },
            label = { Text(stringResource(R.string.paper_keep)) },
            modifier = Modifier.fillMaxWidth().testTag("paper-keep"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        OutlinedTextField(
            value = rest.value,
            onValueChange = { rest.value = it; model.clearPaperFeedback() },
            label = { Text(stringResource(pick(R.string.paper_rest, R.string.paper_rest_server))) },
            modifier = Modifier.fillMaxWidth().testTag("paper-rest"),
            textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )

        FeeChips(fee.value) { fee.value = it; model.clearPaperFeedback() }

        ProblemCard(state.paperProblem, "paper-problem")

        val draft = state.paperDraft
        // With no draft this button only asks for a draft; nothing is sent until the confirm
        // button below is pressed.
        if (draft == null) {
            Button(
                onClick = { model.sendPaperWallet(target, keep.value, rest.value, fee.value) },
                enabled = !state.paperBusy,
                modifier = Modifier.fillMaxWidth().testTag("paper-check"),
            ) { Text(stringResource(pick(R.string.paper_check, R.string.paper_check_server))) }
        } else {
            // Confirm before anything goes out.
            val plan = draft.plan
            Text(stringResource(R.string.send_confirm_title), style = MaterialTheme.typography.titleSmall)
            // The first payment is treated as the one to draft.to, so the plan must hold at least
            // one payment.
            PlanFields(plan, draft.to, plan.payments[0].amountSat, false)
            // The second payment is shown only when the draft also names where the rest goes.
            if (plan.payments.size > 1 && draft.restTo != null) {
                Text(stringResource(R.string.paper_rest_to), style = MaterialTheme.typography.labelMedium)
                Mono(draft.restTo, "paper-rest-shown")
                Field(stringResource(R.string.send_amount), Format.coins(plan.payments[1].amountSat))
            }
            // The generic warning is added only when neither specific warning applies, so the list
            // is never empty.
            val warnings = buildList {
                if (plan.leftBehind > 0)
                    add(stringResource(R.string.paper_warning_part, plan.inputs.size.toString(), plan.leftBehind))
                if (paper.immatureSat > 0)
                    add(stringResource(R.string.paper_warning_rest, Format.coins(paper.immatureSat), paper.blocksUntilRipe))
                if (isEmpty()) add(stringResource(R.string.paper_warning))
            }
            for (w in warnings) Text(w, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("paper-warning"))
            Text(stringResource(R.string.send_confirm_text), style = MaterialTheme.typography.bodySmall)
            if (state.paperBusy) Busy(R.string.sending)
            Button(
                onClick = model::confirmPaperWallet,
                enabled = !state.paperBusy,
                modifier = Modifier.fillMaxWidth().testTag("paper-go"),
            ) {
                Text(stringResource(pick(R.string.paper_send_payout, R.string.paper_send_payout_server)))
            }
        }
        // Disabled while busy, so the wallet cannot be cleared in the middle of a request.
        TextButton(model::clearPaperWallet, enabled = !state.paperBusy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(pick(R.string.paper_done, R.string.paper_done_server)))
        }
    }
}
