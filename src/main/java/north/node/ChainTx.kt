/*
 * One mined transaction, whose inputs and outputs History traces against tracked coins.
 */
package north.node

data class ChainTx(val txid: String, val coinbase: Boolean, val inputs: List<TxInput>, val outputs: List<TxOutput>)
