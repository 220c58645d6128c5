/*
 * Defines a parent command that only groups a check subcommand. Check runs the vector set through
 * the services layer and reports the results twice: as a JSON array of check/ok/detail objects,
 * and as aligned text lines followed by a pass count. The vector source is either the --dir path
 * or, when that is absent, reported as the vendored set labelled with the SDK's vectors version.
 * Any failed check becomes a JzException raised after all output is written.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.options.option
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException

/**
 * `jz vectors [check]` — the conformance self-test: reproduces the public
 * Caltarex vectors (keys, addresses, every transaction preimage and signature,
 * the vault) and reports each check.
 * Exit 1 on any mismatch.
 */
internal class VectorsCmd : CliktCommand(name = "vectors") {
    init {
        subcommands(Check())
    }

    override fun help(context: Context) =
        "Conformance self-test: reproduce the public Caltarex vectors " +
            "(keys, addresses, every transaction preimage and signature, the vault)"

    /**
     * Empty body, because the parent does no work of its own and only dispatches to check.
     */
    override fun run() {}

    /** Run every vector; exit 1 on any mismatch. */
    internal class Check : CliktCommand(name = "check") {
        private val ctx by requireObject<JzContext>()
        private val dir by option(
            "--dir",
            metavar = "PATH",
            help = "Vector set to use instead of the vendored copy (sdk_conformance/vectors)",
        )

        override fun help(context: Context) = "Run every vector; exit 1 on any mismatch"

        override fun run() {
            // A null dir is passed through as is, leaving the choice of vector set to the services
            // layer.
            val results = ctx.services.vectors.run(dir)
            ctx.out.data(
                buildJsonArray {
                    results.forEach { r ->
                        add(
                            buildJsonObject {
                                put("check", r.name)
                                put("ok", r.ok)
                                // The detail key is left out entirely when detail is null, rather
                                // than written as a JSON null.
                                r.detail?.let { put("detail", it) }
                            },
                        )
                    }
                },
            )
            // The padded six-character prefix keeps names aligned, giving for example "  ok
            // name" or "  FAIL  name  — detail".
            results.forEach { r ->
                ctx.out.line(
                    "  ${if (r.ok) "ok    " else "FAIL  "}${r.name}" +
                        (r.detail?.let { "  — $it" } ?: ""),
                )
            }
            val failed = results.count { !it.ok }
            ctx.out.line()
            // For example, three results with one failure print "2 of 3 checks passed" plus the
            // source label.
            ctx.out.line(
                "${results.size - failed} of ${results.size} checks passed" +
                    (dir?.let { "  ($it)" }
                        ?: "  (vendored vectors v${ctx.services.sdk.sdkVectors})"),
            )
            // This is raised only after every result and the summary are printed, so a failing run
            // still shows all checks; an empty result list counts zero failures and does not
            // throw.
            if (failed > 0) {
                throw JzException(ExitCodes.UNEXPECTED, "vectors", "$failed conformance check(s) failed")
            }
        }
    }
}
