package org.zenvirel.wallet

// Turning the lock on needs nothing more; turning it off first asks the owner
// to be present, and a failed or refused check leaves the setting as it was.
internal suspend fun WalletModel.saveLockBody(on: Boolean, owner: Owner) {
    // A presence check that throws is treated the same as a refusal.
    if (!on && !runCatching { owner.present() }.getOrDefault(false)) return
    change { it.copy(lockOnOpen = on) }
}
