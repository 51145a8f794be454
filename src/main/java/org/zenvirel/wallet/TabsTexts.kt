/*
 * Holds ready-made Compose content lambdas, each of which looks up one string resource with
 * stringResource and shows it in a Text, so call sites can pass them to slot parameters instead of
 * writing the lambda inline. Because they are vals of an object, each lambda is built once, when
 * the object is first used, and that same instance is handed out on every access. The receiver
 * type of each val matches the slot it is meant for: RowScope for button content, LazyItemScope
 * for lazy list items, and none for titles, labels and dialog bodies.
 */
package org.zenvirel.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

// Fixed text contents for the buttons, dialogs and list items of the tabs.
internal object TabsTexts {

    /**
     * The RowScope receiver fits the content slot of Material3 buttons, which lay their children
     * out in a row; these lambdas ignore the scope and only emit one Text.
     */
    internal val storedWordsRebuildButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.stored_words_rebuild)) }

    internal val storedWordsDiscardButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.stored_words_discard)) }

    internal val walletRemoveYesButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.wallet_remove_yes)) }

    /**
     * Several vals, such as this one and the other cancel entries, read the same R.string.cancel
     * resource, so editing that resource changes the label in every dialog that uses any of them.
     */
    internal val walletRemoveCancelButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.cancel)) }

    /**
     * This uses the same resource as storedWordsDiscardButton but has no receiver, so it can fill
     * a dialog title or text slot rather than a button.
     */
    internal val storedWordsDiscardText: @Composable () -> Unit =
        { Text(stringResource(R.string.stored_words_discard)) }

    internal val walletRemoveText: @Composable () -> Unit =
        { Text(stringResource(R.string.wallet_remove_text)) }

    /**
     * Each count has its own resource rather than a formatted number, so the 24 and 12 labels are
     * looked up as separate strings.
     */
    internal val words24CountText: @Composable () -> Unit =
        { Text(stringResource(R.string.words_count_24)) }

    internal val words12CountText: @Composable () -> Unit =
        { Text(stringResource(R.string.words_count_12)) }

    internal val walletNewButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.wallet_new)) }

    internal val droppedForgetButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.dropped_forget)) }

    internal val droppedForgetYesButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.dropped_forget_yes)) }

    internal val droppedForgetCancelButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.cancel)) }

    internal val droppedForgetTitleText: @Composable () -> Unit =
        { Text(stringResource(R.string.dropped_forget_title)) }

    internal val droppedForgetText: @Composable () -> Unit =
        { Text(stringResource(R.string.dropped_forget_text)) }

    /**
     * copyButton, copyOutlinedButton and copyRestoreOutlinedButton all show R.string.copy; they
     * differ only in name, not in what they render.
     */
    internal val copyButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.copy)) }

    internal val receiveNextOutlinedButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.receive_next)) }

    internal val copyOutlinedButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.copy)) }

    internal val okTextButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.ok)) }

    internal val sendToText: @Composable () -> Unit =
        { Text(stringResource(R.string.send_to)) }

    internal val sendPasteTextButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.send_paste)) }

    internal val scanButtonTextButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.scan_button)) }

    internal val scanCloseTextButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.scan_close)) }

    internal val sendAmountText: @Composable () -> Unit =
        { Text(stringResource(R.string.send_amount)) }

    internal val sendCheckButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.send_check)) }

    internal val sendGoButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.send_go)) }

    internal val sendCancelTextButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.cancel)) }

    /**
     * Unlike the other entries, this one sets a test tag, so UI tests can find the note by
     * "history-not-whole". It also uses the theme's bodySmall style instead of the default text
     * style.
     */
    internal val historyNotWholeItem: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.history_not_whole),
                Modifier.testTag("history-not-whole"),
                style = MaterialTheme.typography.bodySmall
            )
        }

    /**
     * The LazyItemScope receiver lets it be passed directly as the content of a lazy list item;
     * the scope itself is not used.
     */
    internal val historyNoneItem: @Composable LazyItemScope.() -> Unit =
        { Text(stringResource(R.string.history_none)) }

    /**
     * A no-receiver lambda like this one fits label or title slots that take a plain composable.
     */
    internal val miningMyHashrateText: @Composable () -> Unit =
        { Text(stringResource(R.string.mining_my_hashrate)) }

    internal val saveOutlinedButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.save)) }

    internal val wordsLabelText: @Composable () -> Unit =
        { Text(stringResource(R.string.words_label)) }

    internal val restoreGoButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.restore_go)) }

    internal val copyRestoreOutlinedButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.copy)) }

    internal val furtherMoreGoOutlinedButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.further_more_go)) }

    internal val renumberGoOutlinedButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.renumber_go)) }

    internal val walletRemoveOutlinedButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.wallet_remove)) }

    internal val priceLabelText: @Composable () -> Unit =
        { Text(stringResource(R.string.price_label)) }

    internal val priceCurrencyText: @Composable () -> Unit =
        { Text(stringResource(R.string.price_currency)) }

    internal val savePriceOutlinedButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.save)) }

    internal val miningMoreGoOutlinedButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.mining_more_go)) }

    internal val forgetOutlinedButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.forget)) }

    /**
     * This shows the same wallet_remove_yes text as walletRemoveYesButton; the two vals differ
     * only in name.
     */
    internal val walletRemoveYesTextButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.wallet_remove_yes)) }

    internal val walletRemoveCancelTextButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.cancel)) }

    internal val walletRemoveTitleText: @Composable () -> Unit =
        { Text(stringResource(R.string.wallet_remove_title)) }

    internal val forgetYesTextButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.forget_yes)) }

    internal val forgetCancelTextButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.cancel)) }

    internal val forgetTitleText: @Composable () -> Unit =
        { Text(stringResource(R.string.forget_title)) }

    /**
     * This is the only entry whose resource is not fixed. pick receives both forget_text and
     * forget_text_server, and stringResource loads whichever id it returns. That choice is made
     * again each time this lambda composes, not once when the object is created.
     */
    internal val forgetTextText: @Composable () -> Unit =
        { Text(stringResource(pick(R.string.forget_text, R.string.forget_text_server))) }

    internal val forgetOkTextButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.ok)) }

    /**
     * wordsLabelText, wordsLabelSecondText and wordsLabelThirdText all read R.string.words_label,
     * so they always show the same text.
     */
    internal val wordsLabelSecondText: @Composable () -> Unit =
        { Text(stringResource(R.string.words_label)) }

    internal val paperLookButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.paper_look)) }

    internal val sendToSecondText: @Composable () -> Unit =
        { Text(stringResource(R.string.send_to)) }

    internal val paperKeepText: @Composable () -> Unit =
        { Text(stringResource(R.string.paper_keep)) }

    internal val paperRestToText: @Composable () -> Unit =
        { Text(stringResource(R.string.paper_rest_to)) }

    /**
     * This has the same R.string.send_check text as sendCheckButton.
     */
    internal val sendCheckSecondButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.send_check)) }

    internal val paperGoButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.paper_go)) }

    internal val paperCancelTextButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.cancel)) }

    internal val wordsLabelThirdText: @Composable () -> Unit =
        { Text(stringResource(R.string.words_label)) }

    /**
     * As with every entry here, the lookup runs inside the lambda. The label therefore comes from
     * the resources of the configuration in effect when it composes, not from when the object was
     * created.
     */
    internal val backupGoOutlinedButton: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.backup_go)) }
}
