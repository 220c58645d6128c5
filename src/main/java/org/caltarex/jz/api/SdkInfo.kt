/*
 * Exposes version, node, API and protocol strings and an integer vectors count.
 */
package org.caltarex.jz.api

interface SdkInfo {
    val sdkVersion: String
    val sdkNode: String
    val sdkApi: String
    val sdkProtocol: String
    val sdkVectors: Int
}
