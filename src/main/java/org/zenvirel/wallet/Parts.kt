/*
 * Shared Compose building blocks and helpers for the wallet screens: the version and debug flag,
 * guards that keep a screen out of screenshots and accessibility readers, clipboard access, and
 * cards that turn notices and problems into localized text. The over-server flag is a composition
 * local read through pick, so NoticeCard and problemText choose node or server wording from
 * whatever an enclosing screen provided. SecureWindow and WordsOnScreen set their flag when they
 * enter composition and undo it on dispose, so each must sit inside the screen it should cover.
 * QrCode encodes once per text and paints each dark module as a square.
 */
package org.zenvirel.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Locale

/**
 * Whether the screen works over a server; [pick] chooses the server
 * wording when it does. False unless provided.
 */
val LocalOverServer: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * The version name, as the system reports it; "?" when it can't be read.
 */
fun appVersion(context: Context): String =
    runCatching {
        // getPackageInfo throws when the package can't be found, and versionName may be null;
        // runCatching plus the elvis operator turn both cases into "?".
        context.packageManager.getPackageInfo(context.packageName, 0)
            .versionName
    }.getOrNull() ?: "?"

/** Whether the app was built debuggable. */
fun isDebugBuild(context: Context): Boolean =
    context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

/** Hide the screen from recents, other apps and screenshots. */
@Composable
fun SecureWindow() {
    // LocalActivity is null when no activity hosts the composition, and the safe calls then make
    // both steps do nothing.
    val activity = LocalActivity.current
    // Keyed on the activity, so a new activity disposes the old effect, which clears the flag on
    // the old window, and then sets the flag on the new one.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}

/**
 * Mark this screen's view as sensitive for accessibility services
 * (Android 14 and later).
 */
@Composable
fun WordsOnScreen() {
    val view = LocalView.current
    DisposableEffect(view) {
        // setAccessibilityDataSensitive exists only from API 34, so the check keeps older devices
        // from reaching a method they lack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            view.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_YES)
        }
        // Leaving the screen hands the view back to the system's automatic choice.
        onDispose {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                view.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_AUTO)
            }
        }
    }
}

/** A tick-box whole, text and square. */
@Composable
fun Tick(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String, tag: String? = null) =
    Row(
        modifier = Modifier
            .let { if (tag != null) it.testTag(tag) else it }
            .fillMaxWidth()
            .toggleable(checked, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null handler makes the box display only; the Row's toggleable takes every tap and
        // reads to accessibility as one checkbox, so text and square act as one target.
        Checkbox(checked, null)
        Text(label, Modifier.padding(start = 12.dp, top = 10.dp, bottom = 10.dp))
    }

/** Puts the text on the system clipboard under the given label. */
fun copyToClipboard(context: Context, label: String, text: String) {
    // getSystemService can return null, and the safe call then drops the copy without any sign.
    val clip = context.getSystemService(ClipboardManager::class.java)
    clip?.setPrimaryClip(ClipData.newPlainText(label, text))
}

/** The first clipboard item as text, or null when there is none. */
fun readClipboard(context: Context): String? {
    val clip = context.getSystemService(ClipboardManager::class.java) ?: return null
    // The clip is null when nothing has been copied; on Android 10 and later it is also null while
    // the app lacks input focus.
    val primary = clip.primaryClip?.takeIf { it.itemCount > 0 } ?: return null
    // coerceToText gives a text form for non-text items such as URIs, so callers get a string
    // whenever an item exists.
    return primary.getItemAt(0)?.coerceToText(context)?.toString()
}

/**
 * Shows the app version inside the title format, with the banner text below it in the quiet
 * colour, framed by a rounded border.
 */
@Composable
fun Banner() {
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Sky.edge, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        val context = LocalContext.current
        Text(
            stringResource(R.string.banner_title, appVersion(context)),
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            stringResource(R.string.banner_text),
            style = MaterialTheme.typography.bodySmall, color = Sky.quiet,
        )
    }
}

/** A phrase for a node wallet and one for a server one: the server one
 * is chosen when [LocalOverServer] is set. */
@Composable
fun pick(node: Int, server: Int) = if (LocalOverServer.current) server else node

/**
 * Draws nothing when the state has no notice. The when expression must cover every Notice, so a
 * new Notice constant won't compile until it is given a string here.
 */
@Composable
fun NoticeCard(model: WalletModel, state: WalletState) {
    val notice = state.notice ?: return
    val format = when (notice) {
        Notice.FILE_DELETED -> R.string.notice_file_deleted
        Notice.FILE_NOT_DELETED -> R.string.notice_file_not_deleted
        Notice.CLIPBOARD_CLEARED -> R.string.notice_clipboard_cleared
        Notice.FILE_UNREADABLE -> R.string.notice_file_unreadable
        Notice.CLIPBOARD_EMPTY -> R.string.notice_clipboard_empty
        Notice.WALLET_READY -> R.string.notice_wallet_ready
        Notice.WALLET_MADE -> R.string.notice_wallet_made
        Notice.WALLET_REMOVED -> R.string.notice_wallet_removed
        Notice.SAVED -> R.string.notice_saved
        Notice.PAYMENT_GONE -> pick(R.string.notice_payment_gone, R.string.notice_payment_gone_server)
        Notice.ADDRESS_LIMIT -> R.string.notice_address_limit
        Notice.WORDS_REMOVED -> R.string.notice_words_removed
        Notice.LOOK_LIMIT -> R.string.notice_look_limit
        Notice.PAYMENT_BEATEN -> R.string.notice_payment_beaten
        Notice.PAYMENT_ARRIVED -> R.string.notice_payment_arrived
        Notice.PAYMENT_BACK -> pick(R.string.notice_payment_back, R.string.notice_payment_back_server)
    }
    // Payment notices take the notice detail as their format argument.
    val named = notice == Notice.PAYMENT_GONE
        || notice == Notice.PAYMENT_BEATEN
        || notice == Notice.PAYMENT_ARRIVED
        || notice == Notice.PAYMENT_BACK
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The four payment notices take noticeDetail as their format argument, and every other
            // notice string is used without arguments.
            Text(
                if (named) stringResource(format, state.noticeDetail) else stringResource(format),
                Modifier.weight(1f).testTag("notice"),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The OK button passes null to model.note; the card shows again only while
            // state.notice stays non-null.
            TextButton(onClick = { model.note(null) }) { Text(stringResource(R.string.ok)) }
        }
    }
}

/** How a problem is told to the user. */
@Composable
fun problemText(problem: Problem): String = when (problem.kind) {
    // The when expression must cover every Problem.Kind. Kinds passed through pick switch wording
    // with LocalOverServer, and the others read the same in both modes.
    Problem.Kind.UNREACHABLE ->
        stringResource(pick(R.string.problem_unreachable, R.string.problem_unreachable_server))
    Problem.Kind.TIMEOUT ->
        stringResource(pick(R.string.problem_timeout, R.string.problem_timeout_server))
    Problem.Kind.BUSY ->
        stringResource(pick(R.string.problem_busy, R.string.problem_busy_server))
    Problem.Kind.LOGIN ->
        stringResource(R.string.problem_login)
    Problem.Kind.NOT_ALLOWED ->
        stringResource(R.string.problem_not_allowed)
    // Here and in the other kinds that pass problem.detail, the detail goes in unchanged as the
    // format argument.
    Problem.Kind.NODE ->
        stringResource(pick(R.string.problem_node, R.string.problem_node_server), problem.detail)
    Problem.Kind.OTHER_CHAIN ->
        stringResource(pick(R.string.problem_other_chain, R.string.problem_other_chain_server), problem.detail)
    Problem.Kind.FOREIGN_OUTPUTS ->
        stringResource(pick(R.string.problem_foreign, R.string.problem_foreign_server))
    Problem.Kind.STORE ->
        stringResource(pick(R.string.problem_store, R.string.problem_store_server), problem.detail)
    Problem.Kind.UNEXPECTED ->
        stringResource(R.string.problem_unexpected, problem.detail)
    Problem.Kind.BAD_ADDRESS ->
        stringResource(R.string.problem_bad_address)
    Problem.Kind.BAD_AMOUNT ->
        stringResource(R.string.problem_bad_amount)
    Problem.Kind.NOTHING_TO_SPEND ->
        stringResource(R.string.problem_nothing_to_spend)
    Problem.Kind.NOT_ENOUGH ->
        stringResource(R.string.problem_not_enough, problem.detail)
    Problem.Kind.FEE_RATE ->
        stringResource(R.string.problem_fee_rate)
    Problem.Kind.TOO_MANY_INPUTS ->
        stringResource(R.string.problem_too_many_inputs)
    Problem.Kind.WRONG_WORDS ->
        stringResource(R.string.problem_wrong_words)
    // The detail for this kind is coded, so wordsProblemText decodes it first rather than passing
    // it on raw.
    Problem.Kind.BAD_WORDS -> wordsProblemText(problem.detail)
    Problem.Kind.REJECTED ->
        stringResource(pick(R.string.problem_rejected, R.string.problem_rejected_server), problem.detail)
    Problem.Kind.UNLOCK ->
        stringResource(R.string.problem_unlock, problem.detail)
    Problem.Kind.IN_WAITING_PAYMENT ->
        stringResource(R.string.problem_in_waiting)
    Problem.Kind.UNSURE ->
        stringResource(pick(R.string.problem_unsure, R.string.problem_unsure_server), problem.detail)
    Problem.Kind.KEY_GONE ->
        stringResource(R.string.problem_key_gone)
    Problem.Kind.WORDS_EXIST ->
        stringResource(R.string.problem_words_exist)
    Problem.Kind.WALLET_FILE ->
        stringResource(R.string.problem_wallet_file, problem.detail)
    Problem.Kind.BAD_PRICE ->
        stringResource(R.string.problem_bad_price)
    Problem.Kind.TOO_MANY_WAITING ->
        stringResource(R.string.problem_too_many_waiting)
    Problem.Kind.EARLIER_PAYMENT ->
        stringResource(R.string.problem_earlier_payment)
    Problem.Kind.OUTCOME_OPEN ->
        stringResource(R.string.problem_outcome_open)
    Problem.Kind.REFUSED_KEPT -> stringResource(
        pick(R.string.problem_refused_kept, R.string.problem_refused_kept_server),
        problem.detail,
    )
    // The count is shown with digit grouping.
    Problem.Kind.TOO_MANY_COINS -> stringResource(R.string.problem_too_many_coins, counted(problem.detail))
    // The string takes two arguments in order, the detail and then the WalletInfo.MAX_DROPPED
    // limit.
    Problem.Kind.REFUSED_NO_ROOM -> stringResource(
        pick(R.string.problem_refused_no_room, R.string.problem_refused_no_room_server),
        problem.detail,
        WalletInfo.MAX_DROPPED,
    )
    // Only the limit is passed here; this kind's detail is not shown.
    Problem.Kind.NO_ROOM -> stringResource(R.string.problem_no_room, WalletInfo.MAX_DROPPED)
    Problem.Kind.PAPER_REFUSED ->
        stringResource(pick(R.string.problem_paper_refused, R.string.problem_paper_refused_server), problem.detail)
    // This kind uses the server wording whatever LocalOverServer holds.
    Problem.Kind.MOVING -> stringResource(R.string.problem_moving_server)
}

/**
 * Digit grouping for a bare number ("100000" becomes "100,000" in the
 * default locale); anything that isn't a number stays as it is.
 */
private fun counted(number: String): String =
    number.toLongOrNull()?.let { "%,d".format(Locale.getDefault(), it) } ?: number

/**
 * A words problem's detail is coded: "list:…" and "count:…" carry a
 * value after the colon, "fit" stands alone.
 */
@Composable
private fun wordsProblemText(detail: String): String = when {
    // substringAfter splits at the first colon, so "list:abc" passes "abc"; any later colons stay
    // in the value.
    detail.startsWith("list:") ->
        stringResource(R.string.problem_words_list, detail.substringAfter(':'))
    detail.startsWith("count:") ->
        stringResource(R.string.problem_words_count, detail.substringAfter(':'))
    // Any other detail, including an empty one, falls back to the general bad-words text.
    detail == "fit" -> stringResource(R.string.problem_words_fit)
    else -> stringResource(R.string.problem_bad_words)
}

/**
 * Shows nothing for a null problem; otherwise it shows problemText on the error container. The tag
 * defaults to "problem" and can be changed so that two cards on one screen each have their own
 * test tag.
 */
@Composable
fun ProblemCard(problem: Problem?, tag: String = "problem") {
    problem ?: return
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Text(
            problemText(problem),
            Modifier.padding(16.dp).testTag(tag),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}

/**
 * Uses the same error colours as ProblemCard but shows the given text as is, under the fixed tag
 * "warning".
 */
@Composable
fun Warning(text: String) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Text(text, Modifier.padding(16.dp).testTag("warning"), color = MaterialTheme.colorScheme.onErrorContainer)
    }
}

/**
 * A titled card: the title is shown in the quiet colour and is followed by the content, with items
 * spaced 8 dp apart.
 */
@Composable
fun Block(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = Sky.quiet)
            content()
        }
    }
}

/**
 * Label on the left, value pushed to the right; top alignment keeps the label level with the first
 * line when the value wraps.
 */
@Composable
fun Field(label: String, value: String, tag: String? = null) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, Modifier.padding(end = 12.dp), style = MaterialTheme.typography.bodyMedium, color = Sky.quiet)
        // The value style is bodyMedium merged with figures, and the test tag is added only when
        // one is given.
        Text(
            value,
            Modifier.let { if (tag != null) it.testTag(tag) else it },
            style = MaterialTheme.typography.bodyMedium.merge(figures),
        )
    }
}

/**
 * Small monospaced text, with the test tag added only when one is given.
 */
@Composable
fun Mono(text: String, tag: String? = null) {
    Text(
        text,
        Modifier.let { if (tag != null) it.testTag(tag) else it },
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Zero width and height ask ZXing for the smallest matrix, one cell per module plus the margin.
 * Medium error correction is used, and remember(text) reruns the encode only when the text
 * changes.
 */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    val matrix = remember(text) {
        QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 4, // quiet zone
            ),
        )
    }
    // The white background keeps dark modules in contrast under any theme, including the quiet
    // zone the margin leaves around the code.
    Box(modifier.aspectRatio(1f).background(Color.White)) {
        Canvas(Modifier.fillMaxWidth().aspectRatio(1f)) {
            // Cells span the canvas width evenly: a 29-module code with a 4-module margin on each
            // side is 37 cells wide, so a 300 px canvas gives cells of about 8.1 px.
            val cell = size.width / matrix.width
            for (y in 0 until matrix.height) {
                for (x in 0 until matrix.width) {
                    // A set bit is a dark module, and unset cells stay white from the background.
                    if (matrix[x, y]) {
                        // Each square is half a pixel larger than the cell, so neighbours overlap
                        // and no hairline gaps show where fractional cell edges meet.
                        drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f))
                    }
                }
            }
        }
    }
}
