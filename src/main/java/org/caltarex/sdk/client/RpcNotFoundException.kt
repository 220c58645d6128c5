package org.caltarex.sdk.client

/** Ressource introuvable. */
public class RpcNotFoundException(
    code: Int,
    message: String,
    data: Any? = null,
) : RpcException(code, message, data)
