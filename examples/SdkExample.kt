/*
 * An example of the Caltarex SDK (org.caltarex.sdk) used as a library: from a node URL and a
 * funded private key, read the balance and nonce over REST, build, sign and submit a transfer,
 * wait over JSON-RPC until it is final, and print what came back.
 *
 *   java -cp target/jz.jar:target/test-classes org.caltarex.example.SdkExampleKt http://127.0.0.1:7019 PRIVATE_KEY_HEX
 */
package org.caltarex.example

import org.caltarex.sdk.Account
import org.caltarex.sdk.client.CaltarexClient
import org.caltarex.sdk.client.Helpers
import org.caltarex.sdk.rpc.CaltarexRpc
import org.caltarex.sdk.tx.TxBuilder

fun main(args: Array<String>) {
    require(args.size == 2) { "usage: SdkExample NODE_URL PRIVATE_KEY_HEX" }
    val account = Account.fromPrivateKey(args[1])
    CaltarexClient(args[0]).use { client ->
        CaltarexRpc(args[0]).use { rpc ->
            val info = client.info()
            println("node ${info.version} on ${info.networkId}, tip #${rpc.tip.height}")
            val nonce = client.nonce(account.address)
            println("${account.checksumAddress}: balance ${client.balance(account.address)} JNZ, nonce $nonce")

            val recipient = Account.random().address
            val tx = account.signTx(TxBuilder.transfer(account.address, recipient, "1.5", nonce, networkId = info.networkId))
            println("sending 1.5 JNZ to $recipient: ${tx.hash}")
            val final = Helpers.sendAndWait(rpc, tx, submitVia = client, timeoutMs = 60_000)

            println("${final.status} in block #${final.blockHeight} ${final.blockHash}")
            println("receipt: ${client.receipt(tx.hash)?.results}")
            println("balance now ${client.balance(account.address)} JNZ, recipient ${client.balance(recipient)} JNZ")
        }
    }
}
