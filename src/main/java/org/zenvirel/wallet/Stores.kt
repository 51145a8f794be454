package org.zenvirel.wallet

import android.content.Context
import java.io.File

// Where the setup, the wallet and the words are stored, and the keystore keys
// that seal them. The factories in use can be replaced.
object Stores {
  /**
   * Each file gets its own keystore alias, so losing one key leaves the other stores readable.
   */
  val default: (Context) -> SetupStore = {
    SealedFileStore(File(it.applicationContext.filesDir, "setup.bin"), AndroidKeystoreKey("zenvirel.setup.v1"))
  }

  val defaultWallet: (Context) -> WalletStore = {
    SealedWalletStore(File(it.applicationContext.filesDir, "wallet.bin"), AndroidKeystoreKey("zenvirel.wallet.v1"))
  }

  // The words are sealed with a StrongBox-backed key.
  val defaultWords: (Context) -> WordVault = {
    WordVault(SealedBytes(
      File(it.applicationContext.filesDir, "words.bin"),
      AndroidKeystoreKey("zenvirel.words.v1", strongBox = true),
      purpose = "north-wallet-words/1",
    ))
  }

  /**
   * Volatile, so a factory swapped on one thread is seen by the next call on any thread; stores
   * already made stay as they are. The defaults stay in vals so a swap can be undone.
   */
  @Volatile var open: (Context) -> SetupStore = default

  @Volatile var wallet: (Context) -> WalletStore = defaultWallet

  @Volatile var words: (Context) -> WordVault = defaultWords
}
