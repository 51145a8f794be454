package org.zenvirel.wallet

/**
 * Messages from the model, which has no resources, to the screen, which turns each one into words
 * from the app's string table.
 */
enum class Notice {
    /**
     * Every entry needs its own string on the screen side; add one there for each new entry.
     */
    FILE_DELETED,
    FILE_NOT_DELETED,
    CLIPBOARD_CLEARED,
    FILE_UNREADABLE,
    CLIPBOARD_EMPTY,
    WALLET_READY,
    WALLET_REMOVED,
    SAVED,
    PAYMENT_GONE,
    ADDRESS_LIMIT,
    WORDS_REMOVED,
    LOOK_LIMIT,
    PAYMENT_BEATEN,
    PAYMENT_ARRIVED,
    PAYMENT_BACK,
    WALLET_MADE,
}
