/*
 * Reports the CLI build version alongside the SDK's version, node, API, protocol and vectors
 * values, read from ctx.services.sdk, both as one JSON object and as labelled text. The JzContext
 * must be supplied by a parent command, since requireObject fails when none is present.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.caltarex.jz.BuildInfo
import org.caltarex.jz.JzContext

/** `jz version` — the CLI version and the SDK it is built on. */
internal class VersionCmd : CliktCommand(name = "version") {
    private val ctx by requireObject<JzContext>()

    override fun help(context: Context) = "Version of jz and of the SDK it is built on"

    override fun run() {
        val s = ctx.services.sdk
        // The JSON keeps each value raw, while the text form below adds a "v" before the vectors
        // version and joins API and protocol as "api / protocol".
        ctx.out.data(
            buildJsonObject {
                put("jz", BuildInfo.VERSION)
                put("sdk", s.sdkVersion)
                put("node", s.sdkNode)
                put("api", s.sdkApi)
                put("protocol", s.sdkProtocol)
                put("vectors", s.sdkVectors)
            },
        )
        ctx.out.line("jz ${BuildInfo.VERSION}")
        ctx.out.kv(
            listOf(
                "SDK" to "caltarex-sdk-kotlin ${s.sdkVersion}",
                "built for node" to s.sdkNode,
                "API / protocol" to "${s.sdkApi} / ${s.sdkProtocol}",
                "vectors" to "v${s.sdkVectors}",
            ),
        )
    }
}
