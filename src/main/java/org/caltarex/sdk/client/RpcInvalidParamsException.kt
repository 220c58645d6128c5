package org.caltarex.sdk.client

/** Paramètres invalides. */
public class RpcInvalidParamsException(
    code: Int,
    message: String,
    data: Any? = null,
) : RpcException(code, message, data)
