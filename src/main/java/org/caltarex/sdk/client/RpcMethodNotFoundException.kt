package org.caltarex.sdk.client

/** Méthode inconnue. */
public class RpcMethodNotFoundException(
    code: Int,
    message: String,
    data: Any? = null,
) : RpcException(code, message, data)
