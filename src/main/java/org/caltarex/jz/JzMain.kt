/*
 * Runs the tool once and turns each outcome into a process exit code. It builds the root command
 * with the given services, output sinks and terminal flag, then parses the arguments after passing
 * them through Jz.hoistGlobals. Help and parser errors are printed as formatted help, while tool
 * and unexpected errors are printed through the context's Output. Any context set up during
 * parsing is closed at the end.
 */
package org.caltarex.jz

import com.github.ajalt.clikt.core.CliktError
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.PrintHelpMessage
import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.core.obj
import com.github.ajalt.clikt.core.parse

import org.caltarex.jz.api.Services
import org.caltarex.jz.out.Output
import org.caltarex.jz.platform.Platform
import org.caltarex.jz.sdk.SdkServices

object JzMain {
    /**
     * Parse and run. Returns the exit code the process should carry; prints
     * every diagnostic itself.
     */
    fun run(
        args: Array<String>,
        services: Services = SdkServices(),
        stdout: (String) -> Unit = ::println,
        stderr: (String) -> Unit = System.err::println,
    ): Int {
        val tty = Platform.stdoutIsTty()
        val cmd = Jz.build(services, stdout, stderr, tty)

        // Yields null when no context exists yet or when its obj is not a JzContext.
        fun ctx(): JzContext? = cmd.currentContextOrNull()?.obj as? JzContext

        // Before the root command has run there is no context yet; fall back
        // to an output built from the raw arguments.
        fun out(): Output =
            ctx()?.out ?: Output(args.contains("--json"), false, false, args.contains("--no-color"), tty, stdout, stderr)

        var code = ExitCodes.OK
        // Order of the catches matters: Clikt's help, message, result and usage exceptions are
        // subclasses of CliktError, so they must precede it.
        try {
            cmd.parse(Jz.hoistGlobals(args.toList()))
            code = ExitCodes.OK
        } catch (e: PrintHelpMessage) {
            cmd.echoFormattedHelp(e)
            code = e.statusCode
        } catch (e: PrintMessage) {
            cmd.echoFormattedHelp(e)
            code = e.statusCode
        } catch (e: ProgramResult) {
            code = e.statusCode
        } catch (e: UsageError) {
            cmd.echoFormattedHelp(e)
            code = ExitCodes.USAGE
        } catch (e: CliktError) {
            cmd.echoFormattedHelp(e)
            // A CliktError that reports status OK still means failure, so it becomes UNEXPECTED.
            code = if (e.statusCode == ExitCodes.OK) ExitCodes.UNEXPECTED else e.statusCode
        } catch (e: JzException) {
            out().error(e.exitCode, e.kind, e.message ?: e.kind, e.hint)
            if (out().verbose) e.cause?.printStackTrace()
            code = e.exitCode
        } catch (e: InterruptedException) {
            code = ExitCodes.INTERRUPTED
        } catch (e: Throwable) {
            out().error(ExitCodes.UNEXPECTED, "unexpected", e.toString())
            if (out().verbose) e.printStackTrace()
            code = ExitCodes.UNEXPECTED
        } finally {
            // Errors from close are swallowed so they cannot replace the exit code already chosen.
            runCatching { ctx()?.close() }
        }
        return code
    }

    /**
     * Clikt's currentContext throws IllegalStateException before any context is set, and this
     * turns that into null.
     */
    private fun Jz.currentContextOrNull(): Context? =
        try {
            currentContext
        } catch (e: IllegalStateException) {
            null
        }
}
