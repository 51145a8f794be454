/*
 * Gates wallet actions behind the phone's own authentication, using a system prompt that accepts
 * strong biometrics or the device credential. Both unlock and present go through ask, which wraps
 * one prompt in a cancellable coroutine. A successful prompt resumes it with the prompt's crypto
 * object, while a prompt error or an exception when starting the prompt resumes it with
 * OwnerRefused.
 */
package org.zenvirel.wallet

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal

import javax.crypto.Cipher

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/** The phone as Owner: strong biometrics or the device credential. */
class PhoneOwner(private val activity: Activity, private val title: String, private val subtitle: String) : Owner {
    private val allowed =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * The cipher rides in the prompt so authentication authorizes it; when the result carries no
     * crypto object or cipher, the cipher passed in is returned.
     */
    override suspend fun unlock(cipher: Cipher): Cipher = ask(BiometricPrompt.CryptoObject(cipher))?.cipher ?: cipher

    /**
     * Only OwnerRefused becomes false; any other exception from ask propagates to the caller.
     */
    override suspend fun present(): Boolean = try {
        ask(null); true
    } catch (_: OwnerRefused) {
        false
    }

    /** Shows the prompt and suspends until it answers; cancelling the wait cancels the prompt, and
     * errors come back as OwnerRefused. */
    private suspend fun ask(crypto: BiometricPrompt.CryptoObject?): BiometricPrompt.CryptoObject? =
        suspendCancellableCoroutine { waiter ->
            val signal = CancellationSignal()
            // Cancelling the waiting coroutine also dismisses the prompt through this shared
            // signal.
            waiter.invokeOnCancellation { signal.cancel() }
            val prompt = BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(allowed)
                .build()
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The isActive check lets at most one answer reach the coroutine, and none
                    // after it is cancelled.
                    if (waiter.isActive) waiter.resume(result.cryptoObject)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (waiter.isActive) waiter.resumeWithException(OwnerRefused(errString.toString()))
                }
            }
            try {
                if (crypto != null) {
                    prompt.authenticate(crypto, signal, activity.mainExecutor, callback)
                } else {
                    prompt.authenticate(signal, activity.mainExecutor, callback)
                }
            } catch (e: Exception) {
                // A prompt that fails to start is reported as a refusal named by the exception's
                // simple class name.
                if (waiter.isActive) waiter.resumeWithException(OwnerRefused(e.javaClass.simpleName))
            }
        }
}
