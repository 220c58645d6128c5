/*
 * Ties each of the four transaction families to its wire name, REST path and RPC method name,
 * keeping all three together in one constant.
 */
package org.caltarex.sdk

/** The four transaction/submit families. */
enum class TxType(val wireName: String, val restPath: String, val rpcMethod: String) {
    TRANSFER("transfer", "transactions/transfers", "caltarex_sendTransfer"),
    TOKEN("token", "transactions/tokens", "caltarex_sendToken"),
    REGISTER_VALIDATOR("registerValidator", "transactions/validators", "caltarex_sendRegisterValidator"),
    EXIT_VALIDATOR("exitValidator", "transactions/exit-validators", "caltarex_sendExitValidator");
}
