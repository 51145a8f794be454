package north.core

/** The networks a north payment can be built for. */
enum class Chain(
    val hrp: String,
    val coinType: Long,
    val xprvPrefix: Int,
    val xpubPrefix: Int,
) {
    /** The north network. */
    MAIN(
        hrp = "north",
        coinType = 1867L,
        xprvPrefix = 0x7E5C6544,
        xpubPrefix = 0x7E5D5A83,
    ),

    /** Regtest. */
    REGTEST(
        hrp = "rnorth",
        coinType = 1L,
        xprvPrefix = 0x04358390,
        xpubPrefix = 0x043587CB,
    ),
}
