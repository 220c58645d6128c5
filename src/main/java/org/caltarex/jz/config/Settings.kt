package org.caltarex.jz.config

/**
 * Resolved runtime settings for a single invocation — see [Profiles.resolve].
 */
data class Settings(
    val profile: Profile,
    val defaultWallet: String,
    val configPath: String,
    val configExists: Boolean,
    val source: String,
)
