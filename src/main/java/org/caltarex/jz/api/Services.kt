package org.caltarex.jz.api

import org.caltarex.jz.config.Profile

/** The SDK capabilities the app uses, as one facade. */
interface Services {
    val sdk: SdkInfo
    val keys: KeyOps
    val vectors: VectorsCheck
    fun chain(profile: Profile, timeoutSec: Int): ChainApi
}
