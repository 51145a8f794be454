package org.zenvirel.wallet

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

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
        // Called again in onStart, so a cold launch runs returned() twice; it has to be harmless
        // to repeat.
        model.returned()
        // Draw edge to edge against the deep dark the app paints in; match the system bars to it so a phone's own
        // gesture strip does not sit in a lighter box below the content.
        val style = SystemBarStyle.dark(Color.TRANSPARENT)
        enableEdgeToEdge(style, style)
        // Keep the background incoming-payment check scheduled, or cancelled when it is switched off.
        runCatching { Notifier.schedule(this) }
        // The owner to ask: one injected by an instrumented test, otherwise the phone's own prompt.
        val owner = testOwner ?: PhoneOwner(
            this,
            getString(R.string.unlock_title),
            getString(R.string.unlock_subtitle),
        )

        // The owner is rebuilt with each activity, so a recreated screen prompts through its own
        // window while the model carries over.
        setContent {
            WalletApp(model, owner)
        }
    }

    override fun onStart() {
        super.onStart()
        model.returned()
    }

    override fun onResume() {
        super.onResume()
        model.refreshIfStale()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with returned() in onStart, so each visible stretch ends with one left().
        model.left()
    }

    /** [testOwner] is set only by instrumented tests, to supply an owner in place of the phone prompt. */
    companion object {
        /**
         * Written from the test thread and read on the main thread in onCreate; volatile makes
         * that write visible there.
         */
        @Volatile
        var testOwner: Owner? = null
    }
}
