/*
 * Hosts the wallet's single Compose screen and forwards the activity lifecycle to a WalletModel
 * kept by viewModels(): returned() on create and start, refreshIfStale() on resume, left() on
 * stop. onCreate first guards the window (FLAG_SECURE outside debug builds, overlays hidden), then
 * turns on edge-to-edge drawing, reschedules the background check and picks an Owner before
 * setContent. Screens reads WalletState and shows exactly one of: a spinner, the lock screen,
 * setup, the new-wallet flow, or the selected tab. SetupScreen gathers an offer from a typed
 * server URL, a picked file or the clipboard, then shows it for accept or cancel. NewWalletScreen
 * shows the words and then asks three of them back before saving.
 */
package org.zenvirel.wallet

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import android.content.ClipboardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The wallet's screen.
 *
 * The activity is recreated by the system on configuration changes, so the [WalletModel] is held with
 * `viewModels()`, which outlives the window, and the lifecycle is forwarded to it here.
 */
class MainActivity : ComponentActivity() {

    // Survives configuration changes, so the screen keeps reading the same model.
    internal val model: WalletModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app holds the owner's seed, so nothing it shows should be capturable: FLAG_SECURE blocks
        // screenshots and the screen recorder and blanks the recents thumbnail.
        if (!isDebugBuild(this)) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // Ask the system (SDK 31+) to hide any window drawn over this one, so another app's overlay
        // cannot sit on top of the wallet and capture input.
        runCatching { window.setHideOverlayWindows(true) }
        // On a fresh launch this runs here and then again from onStart, which always follows
        // onCreate, so the model sees returned() twice in a row.
        model.returned()
        // Draw edge to edge against the deep dark the app paints in; match the system bars to it so a phone's own
        // gesture strip does not sit in a lighter box below the content.
        val style = SystemBarStyle.dark(Color.TRANSPARENT)
        // The same dark, transparent style is passed for both the status bar and the navigation
        // bar, so both bars blend into the app's background.
        enableEdgeToEdge(style, style)
        // Keep the background incoming-payment check scheduled, or cancelled when it is switched off.
        runCatching { Notifier.schedule(this) }
        // The owner to ask: one injected by an instrumented test, otherwise the phone's own prompt.
        val owner = testOwner ?: PhoneOwner(
            this,
            getString(R.string.unlock_title),
            getString(R.string.unlock_subtitle),
        )

        // The owner is chosen once per activity instance, so a testOwner set after onCreate is not
        // seen until the activity is recreated.
        setContent {
            WalletApp(model, owner)
        }
    }

    override fun onStart() {
        super.onStart()
        model.returned()
    }

    /**
     * Runs on every resume; whether a refresh actually happens is decided inside the model.
     */
    override fun onResume() {
        super.onResume()
        model.refreshIfStale()
    }

    /**
     * Paired with returned() in onStart, so each visible period of the activity is bracketed by
     * returned() and left().
     */
    override fun onStop() {
        super.onStop()
        model.left()
    }

    /** [testOwner] is set only by instrumented tests, to supply an owner in place of the phone prompt. */
    companion object {
        @Volatile
        var testOwner: Owner? = null
    }
}

/** The shell screen */
@Composable
fun WalletApp(
    model: WalletModel,
    owner: Owner,
) {
    ZenvirelTheme {
        // True only when a setup exists and its server flag is true, so a null setup gives false;
        // the value is recomputed on each recomposition of WalletApp.
        CompositionLocalProvider(
            LocalOverServer provides (model.state.setup?.server == true),
        ) {
            Screens(model, owner)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Screens(
    model: WalletModel,
    owner: Owner,
) {
    val state = model.state
    // Saved, so it survives rotation and process death
    val tab = rememberSaveable { mutableStateOf(Section.OVERVIEW) }
    // Matches exactly the final else branch below, so the refresh and lock actions and the bottom
    // bar appear only while tabs are shown. For example, a locked wallet gives false, and no bars
    // are drawn.
    val normal = state.loaded && !state.locked && state.setup != null && state.newWords == null
    val unset = state.loaded && state.setup == null
    // Keyed on unset, so it runs when setup turns missing after loading. The saved tab is reset to
    // OVERVIEW so that, once a new setup exists, the user lands on the overview and not on a tab
    // left from before.
    LaunchedEffect(unset) {
        if (unset) {
            tab.value = Section.OVERVIEW
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    if (normal) {
                        // Disabled while the model reports busy, so a second refresh cannot be
                        // started during one already running.
                        IconButton(
                            onClick = { model.refresh() },
                            modifier = Modifier.testTag("refresh"),
                            enabled = !state.busy,
                        ) { Icon(Drawn.refresh, contentDescription = stringResource(R.string.refresh)) }
                        // Shown only when the wallet exists and lockOnOpen is true; a null wallet
                        // hides it.
                        if (state.wallet?.lockOnOpen == true) {
                            IconButton(
                                onClick = { model.lockNow() },
                                modifier = Modifier.testTag("lock-now"),
                            ) { Icon(Drawn.lock, contentDescription = stringResource(R.string.lock_now)) }
                        }
                    }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = Sky.night,
                        scrolledContainerColor = Sky.night,
                        actionIconContentColor = Sky.quiet,
                    ),
            )
        },
        bottomBar = {
            if (normal) {
                BottomBar(tab.value) { tab.value = it }
            }
        },
    ) { inner ->
        Column(modifier = Modifier.padding(inner).fillMaxSize()) {
            // The order is the precedence: loading beats lock, and lock beats setup, so a locked
            // app without a setup still shows the lock screen first.
            if (!state.loaded) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (state.locked) {
                LockScreen(model, owner)
            } else if (state.setup == null) {
                SetupScreen(model, state)
            } else if (state.newWords != null) {
                NewWalletScreen(model, state, owner)
            } else {
                when (tab.value) {
                    Section.OVERVIEW -> {
                        // OverviewTab and MoreTab get the tab setter, so they can switch sections
                        // themselves.
                        OverviewTab(model, state, owner, { tab.value = it })
                    }
                    Section.RECEIVE -> {
                        ReceiveTab(model, state, owner)
                    }
                    Section.SEND -> {
                        SendTab(model, state, owner)
                    }
                    Section.HISTORY -> {
                        HistoryTab(state)
                    }
                    Section.MINING -> {
                        MiningTab(model, state)
                    }
                    Section.MORE -> {
                        MoreTab(model, state, owner, { tab.value = it })
                    }
                }
            }
        }
    }
}

/**
 * LaunchedEffect(Unit) runs each time the lock screen enters composition, so every lock offers the
 * prompt once on its own unless byHand is set; after that only the button asks again.
 */
@Composable
private fun LockScreen(
    model: WalletModel,
    owner: Owner,
) {
    // Try once on entry, not again on recomposition
    LaunchedEffect(Unit) {
        if (!model.state.byHand) {
            model.unlockApp(owner)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Drawn.star, contentDescription = null, modifier = Modifier.size(56.dp), tint = Sky.star)
        Text(
            stringResource(R.string.lock_text),
            Modifier.padding(top = 20.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
        if (model.state.lockNote) {
            Text(
                stringResource(R.string.lock_hint),
                Modifier.padding(top = 12.dp).testTag("lock-hint"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Button(
            onClick = { model.unlockApp(owner) },
            modifier = Modifier.padding(top = 16.dp).testTag("unlock"),
        ) { Text(stringResource(R.string.lock_open)) }
    }
}

@Composable
private fun SetupScreen(
    model: WalletModel,
    state: WalletState,
) {
    val context = LocalContext.current
    // Defaults to true and is saved, so the delete-file tick keeps its value across rotation.
    var deleteFile by rememberSaveable { mutableStateOf(true) }
    // Prefilled suggestion; the user may type another server
    var server by rememberSaveable { mutableStateOf("https://wallet-server.example") }
    // A null uri means the picker was dismissed, and then nothing is offered.
    val importFile =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            uri?.let { model.offerFile(it) }
        }
    val scroll = rememberScrollState()
    // When an offer arrives the form is replaced by the offer block, so the view is scrolled to
    // the top to show the new content from its start. A cleared offer also triggers this effect
    // but does nothing.
    LaunchedEffect(state.offered) {
        if (state.offered != null) {
            scroll.scrollTo(0)
        }
    }
    Column(
        modifier =
            Modifier.fillMaxSize().verticalScroll(scroll).padding(screenPadding),
        verticalArrangement = gap,
    ) {
        Banner()
        NoticeCard(model, state)
        ProblemCard(state.problem)
        val offered = state.offered
        if (offered == null) {
            state.offerError?.let { reason ->
                Text(
                    setupErrorText(reason, state.offerDetail),
                    Modifier.testTag("setup-error"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Block(stringResource(R.string.server_setup_title)) {
                Text(stringResource(R.string.server_intro), Modifier.testTag("server-intro"))
                // Before the URL is typed, not after
                Text(
                    stringResource(R.string.server_sees),
                    Modifier.testTag("server-sees"),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = server,
                    onValueChange = { server = it.trim() },
                    modifier = Modifier.fillMaxWidth().testTag("server-url"),
                    label = { Text(stringResource(R.string.server_address)) },
                    singleLine = true,
                    keyboardOptions =
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Uri,
                        ),
                )
                Button(
                    onClick = { model.offerServer(server) },
                    modifier = Modifier.fillMaxWidth().testTag("server-go"),
                    enabled = server.isNotBlank(),
                ) { Text(stringResource(R.string.server_go)) }
            }
            Block(stringResource(R.string.setup_title)) {
                Text(stringResource(R.string.setup_intro))
                Text(stringResource(R.string.setup_how))
                // Any MIME type is accepted; judging the content is left to model.offerFile.
                Button(onClick = { importFile.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.setup_pick_file))
                }
                // An empty clipboard only shows a notice. When model.offer returns true, the
                // clipboard is cleared and CLIPBOARD_CLEARED is shown only if clearing succeeds; a
                // failure, including a null service hitting !!, is swallowed by runCatching and
                // shows nothing. When offer returns false, the clipboard is left as it was.
                OutlinedButton(
                    onClick = {
                        val text = readClipboard(context)
                        if (text.isNullOrBlank()) {
                            model.note(Notice.CLIPBOARD_EMPTY)
                        } else if (model.offer(text)) {
                            runCatching {
                                context.getSystemService(ClipboardManager::class.java)!!
                                    .clearPrimaryClip()
                            }.onSuccess { model.note(Notice.CLIPBOARD_CLEARED) }
                        }
                    },
                    Modifier.fillMaxWidth().testTag("paste"),
                ) { Text(stringResource(R.string.setup_paste)) }
            }
        } else {
            Block(stringResource(R.string.offer_title)) {
                Field(stringResource(if (offered.server) R.string.offer_server else R.string.offer_node), offered.url)
                // A server offer carries no user or password, so this branch shows no account
                // fields.
                if (offered.server) {
                } else if (!offered.isPublic) {
                    Field(stringResource(R.string.offer_user), offered.user)
                    // Only the password's length is shown, never its characters.
                    Field(
                        stringResource(R.string.offer_password),
                        stringResource(R.string.offer_password_set, offered.password.length),
                    )
                } else {
                    Field(stringResource(R.string.offer_user), stringResource(R.string.offer_no_account))
                }
                Field(stringResource(R.string.offer_chain), offered.chainName)
                if (offered.addresses.isNotEmpty()) {
                    Text(stringResource(R.string.offer_addresses), style = MaterialTheme.typography.labelMedium)
                    offered.addresses.forEach { Mono(it) }
                }
                // Three texts about what the other side sees: one for a server, one for a public
                // node, one for an own node.
                Text(
                    stringResource(
                        if (offered.server) R.string.server_sees else if (offered.isPublic) R.string.public_sees else R.string.offer_own_sees,
                    ),
                    Modifier.testTag("offer-sees"),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Deleting the source file is offered only for an own node read from a file
                if (state.offeredFrom != null && !offered.isPublic && !offered.server) {
                    Tick(deleteFile, { deleteFile = it }, stringResource(R.string.offer_delete_file))
                }
                // The argument repeats the public and server checks from the tick's guard, so the
                // default-true deleteFile never asks for deletion on an offer where the tick was
                // hidden for those reasons.
                Button(
                    onClick = { model.acceptOffer(deleteFile && !offered.isPublic && !offered.server) },
                    modifier = Modifier.fillMaxWidth().testTag("save"),
                ) { Text(stringResource(R.string.offer_save)) }
                TextButton(onClick = { model.cancelOffered() }, Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.cancel))
                }
            }
        }
        SelfTestCard(model, state)
    }
}

/**
 * Exhaustive over SetupError.Reason, so adding a reason fails to compile until it gets a string
 * here. Only WRONG_FORMAT, BAD_CHAIN and BAD_ADDRESS put detail into their text.
 */
@Composable
private fun setupErrorText(
    reason: SetupError.Reason,
    detail: String,
): String =
    when (reason) {
        SetupError.Reason.TOO_LONG -> stringResource(R.string.err_setup_too_long)
        SetupError.Reason.NOT_JSON -> stringResource(R.string.err_setup_not_json)
        SetupError.Reason.WRONG_FORMAT -> stringResource(R.string.err_setup_format, detail)
        SetupError.Reason.BAD_URL -> stringResource(R.string.err_setup_url)
        SetupError.Reason.NOT_HTTPS -> stringResource(R.string.err_setup_https)
        SetupError.Reason.BAD_USER -> stringResource(R.string.err_setup_user)
        SetupError.Reason.BAD_PASSWORD -> stringResource(R.string.err_setup_password)
        SetupError.Reason.BAD_CHAIN -> stringResource(R.string.err_setup_chain, detail)
        SetupError.Reason.NO_ADDRESS -> stringResource(R.string.err_setup_no_address)
        SetupError.Reason.TOO_MANY_ADDRESSES -> stringResource(R.string.err_setup_too_many)
        SetupError.Reason.BAD_ADDRESS -> stringResource(R.string.err_setup_address, detail)
    }

@Composable
private fun NewWalletScreen(
    model: WalletModel,
    state: WalletState,
    owner: Owner,
) {
    // Returns with nothing drawn when no new words are pending.
    val words = state.newWords?.words ?: return
    SecureWindow()
    WordsOnScreen()
    // To saved state, so it survives rotation and process death
    var written by rememberSaveable { mutableStateOf(false) }
    var writingCheck by rememberSaveable { mutableStateOf(false) }
    // Three random word positions to ask back, in order
    val asked = remember(words) { words.indices.shuffled().take(3).sorted() }
    val answers = remember(words) { asked.map { mutableStateOf("") } }
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(screenPadding),
        verticalArrangement = gap,
    ) {
        if (!writingCheck) {
            Block(stringResource(R.string.new_title)) {
                Text(stringResource(R.string.new_intro, words.size.toString()))
                // Each row pairs index i with i + size/2. With 24 words, row 0 shows words 1 and
                // 13, and row 11 shows words 12 and 24.
                val rows = words.size / 2
                repeat(rows) { i ->
                    // Two columns: the first half on the left, the second half on the right
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        listOf(i, i + words.size / 2).forEach { n ->
                            Text(
                                "%2d. %s".format(n + 1, words[n]),
                                Modifier.weight(1f).testTag("word-$n"),
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                }
                Text(stringResource(R.string.new_warning), color = MaterialTheme.colorScheme.error)
                // The Next button below stays disabled until this tick is set.
                Tick(written, { written = it }, stringResource(R.string.new_written, words.size.toString()), "written")
                Button(
                    onClick = { writingCheck = true },
                    modifier = Modifier.fillMaxWidth().testTag("new-next"),
                    enabled = written,
                ) { Text(stringResource(R.string.new_next)) }
                TextButton(onClick = { model.cancelNewWallet() }, Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.cancel))
                }
            }
        } else {
            Block(stringResource(R.string.check_title)) {
                Text(stringResource(R.string.check_intro))
                asked.forEachIndexed { i, n ->
                    OutlinedTextField(
                        value = answers[i].value,
                        onValueChange = { answers[i].value = it.trim().lowercase(Locale.ROOT) },
                        modifier = Modifier.fillMaxWidth().testTag("check-$i"),
                        keyboardOptions = secretKeyboard,
                        singleLine = true,
                        label = { Text(stringResource(R.string.check_word, n + 1)) },
                    )
                }
                // Recomputed on each recomposition, so the save button turns on as soon as all
                // three answers match.
                val ok = asked.indices.all { answers[it].value == words[asked[it]] }
                ProblemCard(state.walletProblem, "wallet-problem")
                // Also disabled while the wallet is being saved, so confirmNewWallet cannot run
                // twice at once.
                Button(
                    onClick = { model.confirmNewWallet(owner) },
                    modifier = Modifier.fillMaxWidth().testTag("new-save"),
                    enabled = ok && !state.walletBusy,
                ) { Text(stringResource(R.string.check_save)) }
                // Going back only flips writingCheck; the typed answers stay in memory.
                TextButton(onClick = { writingCheck = false }, Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.check_back))
                }
            }
        }
    }
}

@Composable
fun SelfTestCard(
    model: WalletModel,
    state: WalletState,
) {
    Block(stringResource(R.string.selftest_title)) {
        Text(stringResource(R.string.selftest_text), style = MaterialTheme.typography.bodySmall)
        // NOT_RUN shows nothing, while passed and failed share one test tag, so a test finds the
        // result by tag whichever way the test went.
        when (state.selfTest) {
            SelfTest.NOT_RUN -> {}
            SelfTest.RUNNING -> Text(stringResource(R.string.selftest_running))
            SelfTest.PASSED ->
                Text(stringResource(R.string.selftest_passed), Modifier.testTag("selftest-result"))
            SelfTest.FAILED ->
                Text(
                    stringResource(R.string.selftest_failed, state.selfTestDetail),
                    Modifier.testTag("selftest-result"),
                    color = MaterialTheme.colorScheme.error,
                )
        }
        // Disabled while a test runs
        OutlinedButton(
            onClick = { model.runSelfTest() },
            modifier = Modifier.testTag("selftest"),
            enabled = state.selfTest != SelfTest.RUNNING,
        ) { Text(stringResource(R.string.selftest_run)) }
    }
}

/**
 * Shared padding and spacing for the setup and new-wallet columns, so the screens stay visually
 * consistent.
 */
val screenPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)

val gap = Arrangement.spacedBy(12.dp)
/**
 * Used for the word-check fields: a password keyboard type with no autocorrect and no capitals, so
 * a typed word reaches the field as entered.
 */
val secretKeyboard =
    KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrectEnabled = false,
        keyboardType = KeyboardType.Password,
    )
