package org.zenvirel.wallet

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, clears FLAG_SECURE from the activity's window on debug builds. */
class SecureWindowDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // Release builds keep FLAG_SECURE after dispose. With a null activity nothing is cleared.
        if (activity != null && isDebugBuild(activity)) activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
