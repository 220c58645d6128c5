package org.caltarex.jz.cmd

import com.github.ajalt.clikt.core.BaseCliktCommand
import org.caltarex.jz.JzContext
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ShowContextDelegate<T, V>(private val key: String) : ReadOnlyProperty<BaseCliktCommand<*>, T> {
    override fun getValue(thisRef: BaseCliktCommand<*>, property: KProperty<*>): T {
        val context = thisRef.currentContext
        return context.selfAndAncestors()
            .mapNotNull { it.data[key] as? JzContext }
            .firstOrNull()!! as T
    }
}
