package org.caltarex.sdk.client

/**
 * Erreur JSON-RPC remontée par le node.
 *
 * Les sous-classes permettent un `catch` sélectif (`RpcNotFoundException`, etc.). [code] est le code
 * d'erreur JSON-RPC, [data] le détail éventuel.
 */
public open class RpcException(
    public val code: Int,
    message: String,
    public val data: Any? = null,
) : CaltarexException(message)
