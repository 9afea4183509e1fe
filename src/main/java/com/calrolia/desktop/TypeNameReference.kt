/*
 * Adapts a ProfileFlow into a one-argument function that forwards each given string to typeName.
 */
package com.calrolia.desktop

import com.calrolia.tv.members.ProfileFlow
import kotlin.jvm.functions.Function1

internal class TypeNameReference(private val receiver: ProfileFlow) : Function1<String, Unit> {
    override fun invoke(name: String) {
        receiver.typeName(name)
    }
}
