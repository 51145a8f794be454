package org.zenvirel.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

// The backup block, the paper block's change handlers, and small state setters used by the tab screens.
// Members used here, declared elsewhere in this file:
//   private fun paperText(state: MutableState<String>): String
//   private fun paperWords(state: MutableState<String>): String
//   private fun paperNote(state: MutableState<String>): String
//   private fun paperFee(state: MutableState<Long>): Long
//   private fun setPaperFee(state: MutableState<Long>, value: Long)

private fun backupWords(state: MutableState<String>): String = state.value

private fun setBackupWords(state: MutableState<String>, value: String) { state.value = value }

/**
 * Checks the words the user typed against the wallet's backup.
 * The typed words are cleared once they match.
 */
@Composable
private fun BackupBlock(model: WalletModel, state: WalletState) {
    // Keyed on typedEpoch, so a new epoch discards any typed words and starts empty again.
    val typed = remember(state.typedEpoch) { mutableStateOf("") }
    // Clears the typed words only when a check reports a match; a mismatch or no result keeps them
    // for correction. It runs only when backupSame changes, so a repeated match does not clear
    // again.
    LaunchedEffect(state.backupSame) { if (state.backupSame == true) setBackupWords(typed, "") }

    Block(stringResource(R.string.backup_title)) {
        Text(stringResource(R.string.backup_text), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            backupWords(typed),
            { onBackupWordsChange(model, typed, it) },
            label = { Text(stringResource(R.string.backup_words)) },
            modifier = Modifier.fillMaxWidth().testTag("backup-words"),
            keyboardOptions = secretKeyboard,
            minLines = 3,
        )
        ProblemCard(state.backupProblem, "backup-problem")
        // backupSame has three states: null means no result yet, so nothing is shown.
        when (state.backupSame) {
            true -> Lit(stringResource(R.string.backup_same), "backup-result")
            false ->
                Text(
                    stringResource(R.string.backup_other),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("backup-result"),
                )
            null -> {}
        }
        OutlinedButton(
            { model.checkBackup(backupWords(typed)) },
            enabled = backupWords(typed).isNotBlank() && !state.backupBusy,
            modifier = Modifier.testTag("backup-go"),
        ) {
            Text(stringResource(R.string.backup_go))
        }
    }
}

private fun setNoWalletInt(state: MutableIntState, value: Int) { state.intValue = value }

private fun setOverviewText(state: MutableState<String>, value: String) { state.value = value }

private fun setSendAmount(state: MutableState<String>, value: String) { state.value = value }

private fun setSendNote(state: MutableState<String>, value: String) { state.value = value }

private fun setSendFee(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun setMiningText(state: MutableState<String>, value: String) { state.value = value }

private fun setMoreFirst(state: MutableState<String>, value: String) { state.value = value }

private fun setMoreSecond(state: MutableState<String>, value: String) { state.value = value }

private fun setMoreThird(state: MutableState<String>, value: String) { state.value = value }

private fun setPaperText(state: MutableState<String>, value: String) { state.value = value }

private fun setPaperWords(state: MutableState<String>, value: String) { state.value = value }

private fun setPaperNote(state: MutableState<String>, value: String) { state.value = value }

private fun setPaperCode(state: MutableState<String>, value: String) { state.value = value }

private fun onPaperTextChange(model: WalletModel, state: MutableState<String>, it: String) {
    setPaperText(state, it)
    // Passes whether the text is now blank; the other paper fields report an edit without that
    // flag.
    model.paperEdited(it.isBlank())
}

private fun onPaperLookCheck(model: WalletModel, state: MutableState<String>) {
    // The text is cleared only when paperLook returns true; otherwise it stays for editing.
    if (model.paperLook(paperText(state))) setPaperText(state, "")
}

private fun onPaperCodeChange(model: WalletModel, state: MutableState<String>, it: String) {
    // Trimmed on every change, so the stored code never has leading or trailing whitespace.
    setPaperCode(state, it.trim())
    model.paperEdited()
}

private fun onPaperWordsChange(model: WalletModel, state: MutableState<String>, it: String) {
    // Unlike the code and note, the words are stored exactly as typed.
    setPaperWords(state, it)
    model.paperEdited()
}

private fun onPaperNoteChange(model: WalletModel, state: MutableState<String>, it: String) {
    // Trimmed on every change, like the code.
    setPaperNote(state, it.trim())
    model.paperEdited()
}

private fun onPaperFeeChange(model: WalletModel, state: MutableState<Long>, it: Long) {
    setPaperFee(state, it)
    model.paperEdited()
}

private fun onPaperPrepare(model: WalletModel, code: String, words: MutableState<String>, note: MutableState<String>, fee: MutableState<Long>) {
    // The code arrives as a plain value, while words, note and fee are read from their states.
    model.paperPrepare(code, paperWords(words), paperNote(note), paperFee(fee))
}

private fun onBackupWordsChange(model: WalletModel, state: MutableState<String>, it: String) {
    setBackupWords(state, it)
    // Tells the model whether the typed backup words are now blank.
    model.backupEdited(it.isBlank())
}
