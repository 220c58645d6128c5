package org.caltarex.sdk.rpc

import kotlinx.serialization.json.JsonElement
import org.caltarex.sdk.client.CaltarexException

/** One result of a batch; [ok] is true when no error is set. */
data class BatchResult(val result: JsonElement?, val error: CaltarexException?) {
    val ok: Boolean get() = error == null
}
