package org.zenvirel.wallet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

@Composable
private fun NoWallet(model: WalletModel, state: WalletState, owner: Owner) {
    // Section: Words are stored but there is no wallet: rebuild it or discard the words.
    if (state.wordsWithoutWallet) {
        // Saveable, so an open discard dialog survives configuration changes and state
        // restoration.
        var showConfirm by rememberSaveable { mutableStateOf(false) }
        Block(stringResource(R.string.stored_words_title)) {
            Text(stringResource(R.string.stored_words_text))
            // Show the current wallet problem, if any.
            ProblemCard(problem = state.walletProblem, tag = "wallet-problem")
            // The click lambda is remembered per model and owner, so the button gets the same
            // instance across recompositions.
            Button(
                onClick = remember(model, owner) { { model.rebuildWallet(owner) } },
                modifier = Modifier.fillMaxWidth().testTag("wallet-rebuild"),
            ) { Text(stringResource(R.string.stored_words_rebuild)) }
            TextButton(
                onClick = { showConfirm = true },
                modifier = Modifier.fillMaxWidth().testTag("words-discard"),
            ) { Text(stringResource(R.string.stored_words_discard)) }
        }
        // The stored words are discarded only from the confirm button. Every exit closes the
        // dialog first.
        if (showConfirm) {
            AlertDialog(
                onDismissRequest = { showConfirm = false },
                title = { Text(stringResource(R.string.stored_words_discard_confirm_title)) },
                text = { Text(stringResource(R.string.stored_words_discard_confirm_text)) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showConfirm = false
                            model.discardStoredWords(owner)
                        },
                        modifier = Modifier.testTag("words-discard-yes"),
                    ) { Text(stringResource(R.string.stored_words_discard_yes)) }
                },
                dismissButton = {
                    TextButton(onClick = { showConfirm = false }) {
                        Text(stringResource(R.string.stored_words_discard_cancel))
                    }
                },
            )
        }
    } else {
        // Word count of the wallet to create; starts at 24.
        var count by rememberSaveable { mutableIntStateOf(24) }
        Block(stringResource(R.string.wallet_none_title)) {
            // The word count doubles as the screen mode: 12 or 24 shows the generation screen, and
            // any other value (0 after "back") shows the generate-or-restore choice. Because it
            // starts at 24, the generation screen appears first.
            if (count == 12 || count == 24) {
                Text(stringResource(R.string.entropy_title))
                Text(stringResource(R.string.entropy_body, count))
                Text(stringResource(R.string.words_label))
                // This scope is tied to this branch's composition, so work started by retry, apply
                // or rescan is cancelled when the branch leaves the screen.
                val scope = rememberCoroutineScope()
                SeedPhraseCard(
                    count = count,
                    key = model.newWallet,
                    passphrase = model.newPassphrase,
                    onPassphrase = { model.newPassphrase = it },
                    onRetry = { model.retryEntropy(scope) },
                )
                PassphraseField(
                    model,
                    stringResource(R.string.bip39_passphrase_label),
                    "passphrase-new"
                )
                EntropyQualityCard(model.newWallet.entropyQuality)
                EntropyControlsCard(
                    fastMode = model.fastMode,
                    onFastModeChange = { model.fastMode = it },
                    reseedNonce = model.reseedNonce,
                    onReseedNonceChange = { model.reseedNonce = it },
                    onApply = { model.applyEntropyControls(scope) },
                )
                // Either NFC or a camera counts as a gesture source.
                EntropyCheckCard(
                    issues = model.newEntropyIssues,
                    strongMint = model.hardware.strongMint,
                    hasGesture = model.hardware.hasNfc || model.hardware.hasCamera,
                )
                // Creation stays disabled while any entropy issue is listed, so a wallet is never
                // built from flagged entropy.
                Button(
                    onClick = { model.useDisplayedWallet(count) },
                    enabled = model.newEntropyIssues.isEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.create_button))
                }
                Spacer(Modifier.height(Space.Gap))
                TextButton(
                    onClick = { model.rescanEntropy(scope) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.regenerate_button))
                }
                Spacer(Modifier.height(Space.Gap))
                // Zero falls outside 12 and 24, which switches back to the choice screen.
                TextButton(
                    onClick = { count = 0 },
                    modifier = Modifier.fillMaxWidth().testTag("entropy-back"),
                ) { Text(stringResource(R.string.entropy_back)) }
            } else {
                Text(stringResource(R.string.none_body))
                // Setting 24 re-enters the generation screen.
                Button(
                    onClick = { count = 24 },
                    modifier = Modifier.fillMaxWidth().testTag("wallet-generate"),
                ) { Text(stringResource(R.string.generate_option)) }
                TextButton(
                    onClick = { model.restoreWallet() },
                    modifier = Modifier.fillMaxWidth().testTag("wallet-restore"),
                ) { Text(stringResource(R.string.restore_option)) }
            }
        }
    }
}
