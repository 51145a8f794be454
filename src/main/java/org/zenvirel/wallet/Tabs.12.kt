package org.zenvirel.wallet

import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

// This file holds one section of the Tabs.kt top-level declarations: the helpers that
// read and write the More tab's state, the notification settings block, and the paper
// wallet block with its state holders. Members declared in other parts and used here:
// private fun setMoreTabText(state: MutableState<String>, s: String)
// @Composable private fun paperBlockContent(state: WalletState, state1: MutableState<String>, model: WalletModel, s: String?, state2: MutableState<String>, state3: MutableState<String>, state4: MutableState<String>, state5: MutableState<Long>)

private fun moreTabText(state: MutableState<String>): String {
    return state.value
}

private fun moreTabDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMoreTabDialogOpen(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun setMoreTabConfirmOpen(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun moreTabConfirmOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun moreTabCustomUrl(state: MutableState<String>): String {
    return state.value
}

private fun moreTabCustomPath(state: MutableState<String>): String {
    return state.value
}

private fun moreTabNotifyOn(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMoreTabNotifyOn(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun moreTabNotifyDenied(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMoreTabNotifyDenied(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun onMoreTabTextChanged(
    model: WalletModel,
    state: MutableState<String>,
    it: String
) {
    setMoreTabText(state, it)
    // The text is stored first, then the model is told whether it is blank.
    model.restoreEdited(it.isBlank())
}

private fun restoreMoreTabWallet(
    model: WalletModel,
    owner: Owner,
    state: MutableState<String>
) {
    model.restoreWallet(moreTabText(state), owner)
}

private fun saveMoreTabPrice(
    model: WalletModel,
    state: MutableState<String>,
    state1: MutableState<String>
) {
    model.savePrice(moreTabCustomUrl(state), moreTabCustomPath(state1))
}

@Composable
private fun moreTabNotifySection(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>
) {
    Text(
        stringResource(pick(R.string.notify_text, R.string.notify_text_server)),
        style = MaterialTheme.typography.bodySmall
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = moreTabNotifyOn(state),
            onCheckedChange = { on ->
                // From Android 13 on, turning notifications on first asks for the runtime permission
                if (on && Build.VERSION.SDK_INT >= 33) {
                    launcher.launch("android.permission.POST_NOTIFICATIONS")
                } else {
                    // Unchecking, or any change below Android 13, takes effect at once without a
                    // permission request.
                    Notifier.enable(context, on)
                    setMoreTabNotifyOn(state, on)
                    // A direct change clears any earlier denial notice so it doesn't stay on
                    // screen.
                    setMoreTabNotifyDenied(state1, false)
                }
            },
            modifier = Modifier.testTag("notify")
        )
        Text(stringResource(R.string.notify_setting))
    }
    // The error line shows only while the denied flag is set.
    if (moreTabNotifyDenied(state1)) {
        Text(
            stringResource(R.string.notify_denied),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

private fun removeMoreTabWallet(
    model: WalletModel,
    owner: Owner,
    state: MutableState<Boolean>
) {
    // The dialog is closed before the model call, so it stays closed whatever removeWallet does.
    setMoreTabDialogOpen(state, false)
    model.removeWallet(owner)
}

private fun forgetMoreTabSetup(
    model: WalletModel,
    owner: Owner,
    state: MutableState<Boolean>
) {
    // The confirm dialog is closed before forgetSetup runs, in the same way.
    setMoreTabConfirmOpen(state, false)
    model.forgetSetup(owner)
}

@Composable
private fun PaperBlock(
    model: WalletModel,
    state: WalletState
) {
    val wallet = state.wallet
    // Cleared whenever the typed epoch changes
    val typed = remember(state.typedEpoch) { mutableStateOf("") }
    val second = rememberSaveable { mutableStateOf("") }
    val third = rememberSaveable { mutableStateOf("") }
    val fourth = rememberSaveable { mutableStateOf("") }
    // Defaults to 2 and, like the three text fields, survives recreation.
    val amount = rememberSaveable { mutableStateOf(2L) }
    // Recomputed only when the xpub or receive index changes. It is null when there is no wallet.
    val address = remember(wallet?.xpub, wallet?.receiveIndex) {
        wallet?.let { it.watchKey().address(0, it.receiveIndex) }
    }
    Block(stringResource(R.string.paper_title)) {
        // The order follows paperBlockContent's parameters: fourth goes right after the address,
        // ahead of second and third.
        paperBlockContent(state, typed, model, address, fourth, second, third, amount)
    }
}

private fun paperBlockFirstText(state: MutableState<String>): String {
    return state.value
}

private fun paperBlockSecondText(state: MutableState<String>): String {
    return state.value
}

private fun paperBlockThirdText(state: MutableState<String>): String {
    return state.value
}

private fun paperBlockFourthText(state: MutableState<String>): String {
    return state.value
}

private fun paperBlockAmount(state: MutableState<Long>): Long {
    return state.value
}

private fun setPaperBlockAmount(
    state: MutableState<Long>,
    value: Long
) {
    state.value = value
}
