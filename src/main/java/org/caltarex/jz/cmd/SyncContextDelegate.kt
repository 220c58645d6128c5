package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.BaseCliktCommand
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import org.caltarex.jz.JzContext

internal class SyncContextDelegate<T, V>(private val key: String) : ReadOnlyProperty<BaseCliktCommand<*>, T> {
    override fun getValue(thisRef: BaseCliktCommand<*>, property: KProperty<*>): T {
        return thisRef.currentContext.selfAndAncestors()
            .mapNotNull { ctx -> ctx.data[key] as? JzContext }
            .firstOrNull()!! as T
    }
}
