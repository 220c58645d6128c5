package org.caltarex.sdk.client.coroutines

import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.caltarex.sdk.client.BaseTx
import org.caltarex.sdk.client.Helpers
import org.caltarex.sdk.client.CaltarexClient
import org.caltarex.sdk.rpc.AccountView
import org.caltarex.sdk.rpc.RpcMethods
import org.caltarex.sdk.rpc.SendResult
import org.caltarex.sdk.rpc.TxView
import org.caltarex.sdk.tx.SignedTx

/*
 * Coroutine wrappers. Every suspend fun simply hops the underlying BLOCKING SDK
 * call onto [Dispatchers.IO], so the sync and async paths share one
 * implementation. A blocking call already in progress is not interrupted by
 * cancelling the coroutine.
 */

/**
 * A confirmed balance in whole coins. Mirrors [CaltarexClient.balance].
 */
suspend fun CaltarexClient.balanceAsync(address: String): BigDecimal =
    withContext(Dispatchers.IO) { this@balanceAsync.balance(address) }

/**
 * The account's nonce. Mirrors [CaltarexClient.nonce].
 */
suspend fun CaltarexClient.nonceAsync(address: String): Long =
    withContext(Dispatchers.IO) { this@nonceAsync.nonce(address) }

/**
 * Submit a SIGNED transaction. Mirrors [CaltarexClient.submit] and returns its
 * [org.caltarex.sdk.client.BaseTx].
 */
suspend fun CaltarexClient.submitAsync(tx: SignedTx): BaseTx =
    withContext(Dispatchers.IO) { this@submitAsync.submit(tx) }

/**
 * Send a SIGNED transaction over JSON-RPC. Mirrors [RpcMethods.send] and returns
 * its [org.caltarex.sdk.rpc.SendResult].
 */
suspend fun RpcMethods.sendAsync(tx: SignedTx): SendResult =
    withContext(Dispatchers.IO) { this@sendAsync.send(tx) }

/**
 * A single account view by address. Mirrors [RpcMethods.getAccount].
 */
suspend fun RpcMethods.getAccountAsync(address: String): AccountView =
    withContext(Dispatchers.IO) { this@getAccountAsync.getAccount(address) }

/**
 * Wait until a transaction is final, or [timeoutMs] elapses. Delegates to
 * [org.caltarex.sdk.client.Helpers.waitForFinality] with its remaining defaults.
 */
suspend fun waitForFinalityAsync(
    source: Any,
    hash: String,
    timeoutMs: Long = 180_000L,
): TxView = withContext(Dispatchers.IO) {
    Helpers.waitForFinality(source, hash, timeoutMs)
}

/**
 * Submit [tx] and wait for it in one call (Helpers.sendAndWait semantics;
 * [submitVia] optionally selects where the transaction is submitted).
 */
suspend fun sendAndWaitAsync(
    via: Any,
    tx: SignedTx,
    submitVia: Any? = null,
    timeoutMs: Long = 180_000L,
): TxView = withContext(Dispatchers.IO) {
    Helpers.sendAndWait(via, tx, submitVia, timeoutMs)
}
