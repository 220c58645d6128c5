/*
 * Lists validators over the chain's RPC, either the active set or a paged registry listing, and
 * shows a single validator by key through the nested `show` subcommand. Both commands read the
 * `JzContext` supplied by a parent command. Each writes the raw RPC result to `ctx.out.data`
 * first, then renders a readable view: a table for the list, key/value pairs for one validator.
 */
package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.requireObject
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int

import kotlinx.serialization.json.JsonArray

import org.caltarex.jz.JzContext
import org.caltarex.jz.ExitCodes
import org.caltarex.jz.JzException
import org.caltarex.jz.out.arr
import org.caltarex.jz.out.bool
import org.caltarex.jz.out.get
import org.caltarex.jz.out.longAt
import org.caltarex.jz.out.orDash
import org.caltarex.jz.out.short
import org.caltarex.jz.out.str
import org.caltarex.jz.out.Render
import org.caltarex.jz.platform.Platform

/** `validators [--active]` and `validators show KEY`. */
class ValidatorsCmd : CliktCommand(name = "validators") {
    override fun help(context: Context) = "Registered validators (--active: the current producer set); `show KEY` for one"
    override val invokeWithoutSubcommand = true

    private val ctx by requireObject<JzContext>()
    private val active by option("--active", help = "Only the active set").flag()
    private val page by option("--page").int().default(1)
    private val size by option("--size").int().default(50)

    init { subcommands(Show()) }

    override fun run() {
        // Because `invokeWithoutSubcommand` is true, this run also executes before `show`; without
        // this return, `validators show X` would print the list as well.
        if (currentContext.invokedSubcommand != null) return
        // `--page` is 1-based on the command line but sent 0-based, so the defaults send params(0,
        // 50); `--active` ignores page and size.
        val r = if (active) ctx.chain.rpc("caltarex_getActiveValidators")
        else ctx.chain.rpc("caltarex_listValidators", params(page - 1, size))
        ctx.out.data(r ?: JsonArray(emptyList()))
        // The active call yields a bare array, while the paged call yields an object whose "list"
        // holds the rows, so only that object gets a page summary.
        val list = ((r as? JsonArray) ?: arr(r.get("list")) ?: JsonArray(emptyList()))
        if (r !is JsonArray) ctx.out.line(Render.pageSummary(r))
        ctx.out.table(
            listOf("key", "wallet", "registered", "state"),
            list.map { v ->
                listOf(
                    str(v, "key").orDash(),
                    str(v, "walletAddress")?.short(10, 6).orDash(),
                    longAt(v, "registeredAt")?.let { Platform.isoUtc(it).take(10) }.orDash(),
                    when {
                        // Flags are checked in order, so a validator both banned and active shows
                        // BANNED; with no true flag it shows pending.
                        bool(v, "banned") == true -> "BANNED"
                        bool(v, "exited") == true -> "exited"
                        bool(v, "active") == true -> "active"
                        else -> "pending"
                    },
                )
            },
        )
    }

    class Show : CliktCommand(name = "show") {
        override fun help(context: Context) = "One validator by its node key"
        private val ctx by requireObject<JzContext>()
        private val key by argument("KEY")
        override fun run() {
            // A null result becomes a NOT_FOUND error, so an unknown key writes no data at all.
            val v = ctx.chain.rpc("caltarex_getValidator", params(key))
                ?: throw JzException(ExitCodes.NOT_FOUND, "not-found", "no validator $key")
            ctx.out.data(v)
            ctx.out.kv(listOf(
                "key" to str(v, "key").orDash(),
                "wallet" to str(v, "walletAddress").orDash(),
                "registered" to Render.time(longAt(v, "registeredAt")),
                "active" to (bool(v, "active")?.toString() ?: "-"),
                "banned" to (bool(v, "banned")?.toString() ?: "-"),
                "exited" to (bool(v, "exited")?.toString() ?: "-"),
            ))
        }
    }
}
