/*
 * Assembles the SDK-backed Services. Each SdkServices holds one SdkKeyOps and one SdkVectors, and
 * chain builds a new SdkChainApi on every call. The SdkInfo reports spec versions from SpecVersion
 * and the SDK version from a bundled properties file.
 */
package org.caltarex.jz.sdk

import java.util.Properties

import org.caltarex.jz.api.ChainApi
import org.caltarex.jz.api.KeyOps
import org.caltarex.jz.api.SdkInfo
import org.caltarex.jz.api.Services
import org.caltarex.jz.api.VectorsCheck
import org.caltarex.jz.config.Profile
import org.caltarex.sdk.SpecVersion

/** Composition root for the SDK [Services] implementation. Holds [SdkInfo] and assembles the SDK adapters. */
class SdkServices : Services {

    override val sdk: SdkInfo = object : SdkInfo {
        // This is a getter, so buildProps is read only on access after construction. It yields "?"
        // when the resource or its sdk key is missing.
        override val sdkVersion: String get() = buildProps.getProperty("sdk", "?")
        override val sdkNode: String = SpecVersion.NODE
        override val sdkApi: String = SpecVersion.API
        override val sdkProtocol: String = SpecVersion.PROTOCOL
        override val sdkVectors: Int = SpecVersion.VECTORS
    }

    override val keys: KeyOps = SdkKeyOps()

    override val vectors: VectorsCheck = SdkVectors()

    override fun chain(profile: Profile, timeoutSec: Int): ChainApi = SdkChainApi(profile, timeoutSec)

    /**
     * Loaded once on first use. If /jz-build.properties is missing, the Properties stay empty and
     * nothing is thrown.
     */
    private val buildProps: Properties by lazy {
        Properties().also { p ->
            SdkServices::class.java.getResourceAsStream("/jz-build.properties")?.use { p.load(it) }
        }
    }
}
