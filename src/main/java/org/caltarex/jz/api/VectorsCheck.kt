/*
 * Runs checks, with an optional directory path, returning named pass/fail results.
 */
package org.caltarex.jz.api

interface VectorsCheck {
    fun run(dir: String?): List<CheckResult>
}
