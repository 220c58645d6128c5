package org.caltarex.sdk.client

/** Limite dépassée. */
public class RpcLimitException(
    code: Int,
    message: String,
    data: Any? = null,
) : RpcException(code, message, data)
