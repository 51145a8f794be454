package org.zenvirel.wallet

import north.core.Account
import north.core.Plan
import north.core.Planner
import north.core.Qrh
import north.core.SignedSpend
import north.core.Unspent
import north.core.WatchKey
import north.node.ChainBlock
import north.node.History
import north.node.Movement
import north.node.NodeClient
import north.node.NodeError
import north.node.Verdict
import north.node.block
import north.node.blockHash
import north.node.blockTime
import north.node.networkHashps
import north.node.relevantBlocks
import north.node.scanDescriptors

/** Wallet work against one node: scanning, planning, signing and delivery. A wallet-server setup is refused. */
class Engine(private val setup: Setup, private val node: NodeClient = NodeClient(setup.url, setup.user, setup.password, TIMEOUT_MILLIS)) :
  Gateway {

  /** The window, height and wallet the cached [blocks] were scanned for. */
  private var scannedWindow = 0
  /**
   * -1 means nothing has been scanned yet.
   */
  private var scannedTo = -1
  private var scannedFor = ""

  private var placesFor = ""
  private var placesMap: Map<String, Pair<Int, Int>> = emptyMap()
  init {
    require(!setup.server) { "a wallet server is not a node" }
  }

  private fun scriptsOf(watch: WatchKey, window: Int): Map<String, Pair<Int, Int>> {
    val map = HashMap<String, Pair<Int, Int>>()
    for (branch in 0 until 2) {
      for (index in 0 until window) {
        map[Format.hex(watch.script(branch, index))] = branch to index
      }
    }
    return map
  }

  /** Every script this wallet can receive to, mapped back to where it came from (branch, index).
   * Built once and reused while the account and the window stay the same, so a wallet
   * switch rebuilds it exactly once. */
  @Synchronized
  private fun places(watch: WatchKey, window: Int): Map<String, Pair<Int, Int>> {
    // A change of either the xpub or the window rebuilds the map.
    val key = "${watch.xpub}#$window"
    if (key != placesFor) {
      placesMap = scriptsOf(watch, window)
      placesFor = key
    }
    return placesMap
  }

  /** How the node is to reach this wallet: on the owner's node, by one descriptor per
   * branch; on a public node, by each address of the window. */
  private fun reach(watch: WatchKey, window: Int, branches: IntRange = 0..1): List<String> =
    if (!setup.isPublic) {
      branches.map { watch.descriptor(it) }
    } else {
      val list = mutableListOf<String>()
      for (branch in branches) {
        // One item per address on both branches, e.g. window 40 gives 80 items.
        for (index in 0 until window) list.add("addr(${watch.address(branch, index)})")
      }
      list
    }

  /** The widest scan allowed: the floor for the node kind, or more when the wallet
   * already reaches further. */
  override fun allowed(wallet: WalletInfo): Int =
    maxOf(
      if (setup.isPublic) AUTO_PUBLIC else AUTO_OWN,
      maxOf(wallet.lookTo, maxOf(wallet.receiveIndex, wallet.changeIndex) + 1),
    )

  /** The window [fetch] will actually scan for a wallet. */
  override fun windowOf(wallet: WalletInfo): Int = allowed(wallet)

  /** Maps node-reported outpoints back to where their script came from (branch, index).
   * [kept] reuses the cached places for long-lived wallets; off for fresh paper keys,
   * which should not be held. */
  private fun coinsOf(watch: WatchKey, window: Int, kept: Boolean = true): Pair<Int, List<Unspent>> {
    // Unkept lookups build a fresh map and leave the cached one untouched.
    val places = if (kept) places(watch, window) else scriptsOf(watch, window)
    val result = node.scanDescriptors(reach(watch, window), window)
    val coins = result.utxos.map { u ->
      val at = places[u.script.lowercase()] ?: throw EngineError(Problem.Kind.FOREIGN_OUTPUTS)
      Unspent(u.txid, u.vout, u.amountSat, at.first, at.second, u.height, u.coinbase)
    }
    NodeClient.total(coins.map { it.amountSat })
    return result.tip to coins
  }

  /** Blocks that touched the scanned scripts, by hash. */
  private val blocks = HashMap<String, ChainBlock>()

  /** Drops the scanned blocks and starts over for [key]. */
  private fun forget(key: String) {
    blocks.clear()
    scannedTo = -1
    scannedWindow = 0
    scannedFor = key
  }

  /** Only what is missing since the last scan (see [relevantBlocks]), re-fetched from
   * the start when the window grows. [wallet] adds a key to an address-only setup; null
   * shows just the addresses. Coins, balances and activity in one result. */
  @Synchronized
  override fun fetch(wallet: WalletInfo?): Snapshot {
    val info = node.chainInfo()
    // Refused before anything is cached or scanned.
    if (info.chain != setup.chainName) throw EngineError(Problem.Kind.OTHER_CHAIN, info.chain)
    val watch = wallet?.watchKey()
    // Any output outside these scripts means the node answered for someone else's coins.
    val allowed = setup.addresses.map { Format.hex(Qrh.scriptForAddress(setup.chain, it)) }.toSet()
    val balance = if (setup.addresses.isEmpty()) null else node.balance(setup.addresses)
    if (balance != null && balance.utxos.any { it.script.lowercase() !in allowed }) {
      throw EngineError(Problem.Kind.FOREIGN_OUTPUTS)
    }
    balance?.totalSat
    val addressItems = setup.addresses.map { "addr(${it})" }

    // The wallet's xpub, or an empty string without a wallet, then the addresses in order. A
    // change to either one drops the cache.
    val cacheKey = "${watch?.xpub ?: ""}|${setup.addresses.joinToString(",")}"
    if (cacheKey != scannedFor) {
      // A different wallet or address set: the cached blocks belong to the previous one.
      forget(cacheKey)
    }
    // A block deep enough to have settled that the node no longer has at that height means a reorg.
    val settled = blocks.values.filter { it.height <= scannedTo - REORG_DEPTH }.maxByOrNull { it.height }
    // Only the highest cached block at or below scannedTo - REORG_DEPTH is compared. With
    // scannedTo 500, that is the highest block at 490 or below. A different hash there drops the
    // whole cache.
    if (settled != null && node.blockHash(settled.height) != settled.hash) {
      forget(cacheKey)
    }
    // Without a wallet only the setup's addresses are scanned, so a window of 1 is enough.
    val window = if (wallet == null) 1 else windowOf(wallet)
    var receiveNext = 0
    var changeNext = 0
    // With nothing to scan, the cached blocks and scannedTo stay as they were.
    if (watch != null || addressItems.isNotEmpty()) {
      val items = (watch?.let { reach(it, window) } ?: emptyList()) + addressItems
      // A wider window than last time needs a full scan from the start.
      val from = if (window > scannedWindow) 0 else maxOf(0, scannedTo - REORG_DEPTH)
      // Cached blocks at or above the rescan point are dropped so that fresh copies replace them.
      // Blocks below it are kept and are not fetched again.
      blocks.values.removeAll { it.height >= maxOf(0, scannedTo - REORG_DEPTH) }
      val hashes = node.relevantBlocks(items, window, from)
      for (hash in hashes.hashes) {
        if (hash !in blocks) blocks[hash] = node.block(hash)
      }
      scannedTo = hashes.toHeight
      scannedWindow = window
      if (watch != null) {
        val pays = History.paidScripts(blocks.values)
        var receiveUsed = -1
        var changeUsed = -1
        for ((key, at) in places(watch, window)) {
          if (key !in pays) continue
          if (at.first == 0) {
            receiveUsed = maxOf(receiveUsed, at.second)
          } else {
            changeUsed = maxOf(changeUsed, at.second)
          }
        }
        // The next free index is the highest index that received a payment, plus one. When none
        // did, it is 0.
        receiveNext = receiveUsed + 1
        changeNext = changeUsed + 1
      }
    }
    // Within 20 slots of the end of the scanned window
    val nearLimit = watch != null && maxOf(receiveNext, changeNext) + 20 > window
    val ordered = blocks.values.sortedBy { it.height }
    val walletScripts = if (watch == null) emptySet() else places(watch, window).keys
    val walletCoins = if (watch == null) Pair(info.blocks, emptyList<Unspent>()) else coinsOf(watch, window)
    val held = HashSet<String>()
    val inWaiting = HashSet<String>()
    val tracked = walletCoins.second.associateBy { "${it.txid}:${it.vout}" }
    var checked = 0
    // Pending payments still waiting at the node, and their coins it already reports spent
    for (entry in (wallet?.pending ?: emptyList()).take(MAX_CHECKED)) {
      // Transactions the node still reports waiting are collected here.
      if (node.waiting(entry.txid)) held.add(entry.txid)
      for (key in entry.inputs) {
        val coin = tracked[key] ?: continue
        if (checked >= MAX_CHECKED) break
        checked++
        if (!node.unspent(coin.txid, coin.vout)) inWaiting.add(key)
      }
    }
    // Dropped payments the node nevertheless holds
    val back = HashSet<String>()
    for (entry in wallet?.dropped ?: emptyList()) {
      if (node.waiting(entry.txid)) back.add(entry.txid)
    }
    val ourSpends = wallet?.let { w ->
      (w.pending.flatMap { it.inputs } + w.dropped.flatMap { it.inputs }).toSet()
    } ?: emptySet()
    // Which transactions in the scanned blocks spent the outpoints our payments used
    val spentBy = History.spenders(blocks.values, ourSpends)
    val networkRate = runCatching { node.networkHashps(SPAN) }.getOrNull()
    // Average seconds per block over the last SPAN blocks
    val blockSeconds: Double? = runCatching {
      // The average needs more than SPAN blocks. For example, 72_000 s between blocks 120 apart
      // gives 600 s per block. Any failing call gives null.
      if (info.blocks > SPAN) {
        (node.blockTime(info.blocks) - node.blockTime(info.blocks - SPAN)) / SPAN.toDouble()
      } else {
        null
      }
    }.getOrNull()
    // Whether the node's best block is still the one this snapshot started from
    val onMainChain =
      runCatching { node.chainInfo().bestBlockHash == info.bestBlockHash }.getOrDefault(false)
    return Snapshot(info, walletCoins.first, walletCoins.second, balance, History.movements(ordered, walletScripts), History.movements(ordered, allowed), networkRate, blockSeconds, System.currentTimeMillis(), inWaiting, held, receiveNext, changeNext, window, nearLimit, onMainChain, back, spentBy)
  }

  /** What arrived since [afterHeight]: the height scanned to, plus every receipt above
   * it on the wallet's receive branch and on the setup's addresses. */
  override fun incomingSince(wallet: WalletInfo?, afterHeight: Int): Pair<Int, List<Incoming>> {
    val info = node.chainInfo()
    if (info.chain != setup.chainName) throw EngineError(Problem.Kind.OTHER_CHAIN, info.chain)
    // A negative height, or one at or past the tip, returns the tip with no receipts.
    if (afterHeight < 0 || afterHeight >= info.blocks) return info.blocks to emptyList()
    val watch = wallet?.watchKey()
    val window = if (wallet != null) windowOf(wallet) else 1
    // Only receive-branch scripts count as receipts. Change outputs are left out.
    val receive = if (watch == null) emptySet() else (0 until window).map { Format.hex(watch.script(0, it)) }.toSet()
    val allowed = setup.addresses.map { Format.hex(Qrh.scriptForAddress(setup.chain, it)) }.toSet()
    val items = (if (watch == null) emptyList() else reach(watch, window, 0..0)) + setup.addresses.map { "addr(${it})" }
    if (items.isEmpty()) return info.blocks to emptyList()
    val result = node.relevantBlocks(items, window, afterHeight + 1)
    // Blocks at or below afterHeight are dropped even if relevantBlocks returns them.
    val fetched = result.hashes.map { node.block(it) }.filter { it.height > afterHeight }
    // Receipts on the wallet are flagged true and those on setup addresses false.
    val events = arrived(fetched, receive).map { Incoming(it, true) } +
      arrived(fetched, allowed).map { Incoming(it, false) }
    return result.toHeight to events
  }

  /** The receipts a scripts set produces from the given blocks. */
  private fun arrived(list: List<ChainBlock>, set: Set<String>): List<Movement> =
    History.movements(list, set).filter { it.receivedSat > 0 }

  private fun scriptFor(address: String): ByteArray =
    try {
      // Surrounding spaces are trimmed, and any parse failure becomes BAD_ADDRESS.
      Qrh.scriptForAddress(setup.chain, address.trim())
    } catch (_: Exception) {
      throw EngineError(Problem.Kind.BAD_ADDRESS)
    }

  private fun outpointKey(coin: Unspent) = "${coin.txid}:${coin.vout}"

  /** Plans a payment, or a sweep when [amountSat] is null, planning again without any
   * input the node reports spent. */
  override fun plan(wallet: WalletInfo, to: String, amountSat: Long?, feeRate: Long, used: Set<String>): Plan {
    val script = scriptFor(to)
    val watch = wallet.watchKey()
    val (tip, coins) = coinsOf(watch, windowOf(wallet))
    // A copy, so the caller's set does not grow with the spent inputs found here.
    val taken = HashSet(used)
    val unanswered = wallet.unanswered
    repeat(PLAN_ROUNDS) {
      // Coins not yet spendable at the tip, and inputs already known spent, are left out.
      val spendable = coins.filter { it.spendableAt(tip) && outpointKey(it) !in taken }
      val priorCoins = against(unanswered, spendable)
      val plan = if (amountSat == null) {
        Planner.sweep(spendable, script, feeRate, priorCoins) // the whole purse to one address
      } else {
        // Change goes to branch 1 at the wallet's current change index.
        val change = watch.script(1, wallet.changeIndex)
        Planner.pay(spendable, script, amountSat, feeRate, change, priorCoins)
      }
      // Only the first MAX_CHECKED inputs are checked. Spent ones are excluded on the next round.
      val gone = plan.inputs.take(MAX_CHECKED).filter { !node.unspent(it.txid, it.vout) }
      if (gone.isEmpty()) return plan
      taken.addAll(gone.map { outpointKey(it) })
    }
    // Every round still found spent inputs.
    throw EngineError(Problem.Kind.IN_WAITING_PAYMENT)
  }

  override val ownersNode: Boolean
    get() = !setup.isPublic

  /** Signs [plan] with the account from [words], only when it is the one behind [expectedXpub]. */
  override fun sign(expectedXpub: String, plan: Plan, words: List<String>): SignedSpend {
    val account = try {
      Account.fromWords(words, setup.chain)
    } catch (_: Exception) {
      throw EngineError(Problem.Kind.BAD_WORDS)
    }
    // The words must derive the expected xpub before anything is signed.
    if (account.watchKey().xpub != expectedXpub) throw EngineError(Problem.Kind.WRONG_WORDS)
    val signed = plan.sign(account)
    // The owner's node checks the signed spend before it is handed back.
    if (ownersNode) {
      checked(signed, node.testAccept(signed.hex))
    }
    return signed
  }

  /** Does this node accept the transaction, and is the fee ours? */
  private fun checked(signed: SignedSpend, what: Verdict) {
    if (!what.allowed) throw EngineError(Problem.Kind.REJECTED, what.rejectReason ?: "")
    val fee = what.feeSat
    // A missing fee, or one that differs from the planned fee, is treated as a refusal.
    if (fee == null || fee != signed.feeSat) throw EngineError(Problem.Kind.REJECTED, "fee")
  }

  /** The node saying it already has this transaction. */
  private fun alreadyThere(reason: String?): Boolean {
    // A null reason matches nothing.
    val text = (reason ?: "").lowercase()
    return "already in" in text || "already known" in text || "txn-already" in text ||
      "same-nonwitness-data" in text
  }

  /** An error meaning the transaction is already with the node: code -27 or an "already" reason. */
  private fun onItsWay(e: NodeError) =
    e.code == -27 || alreadyThere(e.message)

  /** Error codes with which no resend will change anything. */
  private fun refusedByNode(e: NodeError) =
    REFUSALS.contains(e.code)

  /** Hands the signed transaction to the node, up to [DELIVERY_TRIES] tries within
   * [DELIVERY_MILLIS], pausing between them. Between tries the node is asked whether it
   * holds the transaction anyway. True once the node has it. */
  override fun deliver(signed: SignedSpend): Boolean {
    // On a public node the transaction is checked here first, as [sign] did not.
    if (!ownersNode) {
      val first = runCatching { node.testAccept(signed.hex) }.getOrNull()
      // A failed call is skipped. A refusal whose reason says the node already has the transaction
      // is left to the broadcast below. Any other verdict must pass checked.
      if (first != null && (first.allowed || !alreadyThere(first.rejectReason))) {
        // A verdict that says it is already in is left to the send below
        checked(signed, first)
      }
    }
    // 40_000 ms times 1_000_000 gives the deadline in nanoseconds.
    val deadline = System.nanoTime() + DELIVERY_MILLIS * 1_000_000
    var attempt = 1
    while (attempt <= DELIVERY_TRIES) {
      try {
        val sentId = node.broadcast(signed.hex)
        // Delivery counts as done when the node returns this txid, or when it reports the
        // transaction waiting. A failed waiting query counts as not waiting.
        return sentId == signed.txid ||
          runCatching { node.waiting(signed.txid) }.getOrDefault(false)
      } catch (e: NodeError) {
        // Code -27 or an "already" reason means the node holds it, so no retry is made.
        if (onItsWay(e)) return true
        if (refusedByNode(e)) {
          // Refused on the first try: the caller gets the node's error
          if (attempt > 1) return false
          throw e
        }
        // A failed call proves nothing about the payment: ask whether it arrived anyway
        if (runCatching { node.waiting(signed.txid) }.getOrDefault(false)) return true
        // The deadline is checked only after a failed try, so a single slow call can run past it.
        if (System.nanoTime() > deadline) return false
        if (attempt < DELIVERY_TRIES) {
          // There is no pause after the last try, and an interrupted sleep is ignored.
          runCatching { Thread.sleep(DELIVERY_PAUSE_MILLIS) }
        }
        attempt++
      }
    }
    return false
  }

  /** Signs and delivers in one go; returns the txid. A delivery the node is not known to have
   * throws UNSURE, with the txid. */
  fun send(expectedXpub: String, plan: Plan, words: List<String>): String {
    val signed = sign(expectedXpub, plan, words)
    if (!deliver(signed)) throw EngineError(Problem.Kind.UNSURE, signed.txid)
    return signed.txid
  }

  /** The first address of a paper key and its coins, leaving out those in [spent] and,
   * when few enough to check, spendable ones the node reports spent. */
  override fun paperLook(words: List<String>, spent: Set<String>): PaperFound {
    val one = try {
      Account.fromWords(words, setup.chain)
    } catch (_: Exception) {
      throw EngineError(Problem.Kind.BAD_WORDS)
    }
    // A fixed window of 20, and the cached script map is not replaced.
    val (tip, coins) = coinsOf(one.watchKey(), 20, kept = false)
    var spendable = coins.filter { outpointKey(it) !in spent }
    // Each check is a call to the node, so only a bounded number are checked
    if (spendable.size <= MAX_CHECKED) {
      spendable = spendable.filter { coin ->
        !coin.spendableAt(tip) || node.unspent(coin.txid, coin.vout)
      }
    }
    return PaperFound(one.address(0, 0), tip, spendable)
  }

  /** The shape of a paper-wallet sweep, which differs from [plan]: no wallet, so
   * constructing it takes no keys - [paperSign] takes the words. */
  override fun paperPlan(found: PaperFound, to: String, feeRate: Long, keepSat: Long?, restTo: String?): Plan {
    val toScript = scriptFor(to)
    return if (keepSat == null) {
      Planner.sweep(found.spendable, toScript, feeRate)
    } else {
      // A split needs an address for the rest, otherwise BAD_ADDRESS.
      val rest = restTo ?: throw EngineError(Problem.Kind.BAD_ADDRESS)
      Planner.split(found.spendable, toScript, keepSat, feeRate, scriptFor(rest))
    }
  }

  /** Signs only when the words belong to the address the coins were seen on: a sweep of anyone else's key is no transaction. */
  override fun paperSign(found: PaperFound, plan: Plan, words: List<String>): SignedSpend {
    val one = try {
      Account.fromWords(words, setup.chain)
    } catch (_: Exception) {
      throw EngineError(Problem.Kind.BAD_WORDS)
    }
    // Only the first receive address is compared, since that is where paperLook found the coins.
    if (one.address(0, 0) != found.address) throw EngineError(Problem.Kind.WRONG_WORDS)
    // The xpub is taken from the same account, so sign's xpub check passes. The owner's node still
    // test-accepts the result.
    return sign(one.watchKey().xpub, plan, words)
  }

  fun paperSend(found: PaperFound, plan: Plan, words: List<String>): String {
    val signed = paperSign(found, plan, words)
    if (!deliver(signed)) throw EngineError(Problem.Kind.UNSURE, signed.txid)
    return signed.txid
  }

  companion object {
    /** Scan window floor on a public node and on the owner's node. */
    const val AUTO_PUBLIC = 40
    const val AUTO_OWN = 200

    /** Largest scan window. */
    const val MAX_WINDOW = 5000

    /** Most outputs checked with the node in one go. */
    const val MAX_CHECKED = 100

    /** Blocks below the last scanned height that are scanned again, to catch reorgs. */
    const val REORG_DEPTH = 10

    /** Planning attempts before giving up on coins the node reports spent. */
    const val PLAN_ROUNDS = 6

    /** Delivery: a handful of quick tries, then give up - see [Engine.deliver]. */
    const val DELIVERY_TRIES = 3
    const val DELIVERY_PAUSE_MILLIS = 1_500L
    const val DELIVERY_MILLIS = 40_000L

    /** Blocks over which hash rate and block time are averaged. */
    const val SPAN = 120

    /** Timeout of the default node client. */
    const val TIMEOUT_MILLIS = 30000

    /**
     * Error codes treated as final, see refusedByNode.
     */
    val REFUSALS = setOf(-22, -25, -26)

    /** One coin for each unanswered payment, the coins shared by most of them first;
     * fails when a payment has none of its coins left. */
    fun against(unanswered: List<Dropped>, spendable: List<Unspent>): List<Unspent> {
      if (unanswered.isEmpty()) return emptyList()
      val byOutpoint = spendable.associateBy { "${it.txid}:${it.vout}" }
      for (entry in unanswered) {
        // A payment with none of its inputs still spendable fails the whole call before any coin
        // is picked.
        if (entry.inputs.none { it in byOutpoint }) {
          throw EngineError(Problem.Kind.EARLIER_PAYMENT)
        }
      }
      val remaining = unanswered.toMutableList()
      val picked = ArrayList<Unspent>()
      while (remaining.isNotEmpty()) {
        // Most shared coin first; ties go by outpoint so the choice is stable.
        val counts = HashMap<String, Int>()
        for (entry in remaining) {
          for (key in entry.inputs) {
            if (key in byOutpoint) counts[key] = (counts[key] ?: 0) + 1
          }
        }
        // The coin that most remaining payments share comes first, and ties go to the smaller
        // outpoint string. counts is never empty here, because every payment was checked above to
        // keep at least one spendable input.
        val key = counts.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).first().key
        picked.add(byOutpoint.getValue(key))
        // Every payment that the chosen coin covers is removed, so the loop ends. For example,
        // payments {x,y} and {y,z} give y a count of 2, and [y] alone is returned.
        remaining.removeAll { key in it.inputs }
      }
      return picked
    }
  }
}
