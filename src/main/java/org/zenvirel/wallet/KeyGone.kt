package org.zenvirel.wallet

/** Thrown when the key for the stored file is gone. */
class KeyGone : Exception("the key for the stored file is gone")
