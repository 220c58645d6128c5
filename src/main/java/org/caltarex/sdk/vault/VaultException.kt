package org.caltarex.sdk.vault

import org.caltarex.sdk.client.CaltarexException

/** A vault could not be opened: wrong password, tampered blob or unsupported version. */
class VaultException(
    message: String,
    cause: Throwable? = null,
) : CaltarexException(message, cause)
