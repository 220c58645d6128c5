/*
 * Names three transport kinds: REST, RPC and WS.
 */
package org.caltarex.sdk.client

enum class Transport { REST, RPC, WS }
