/*
 * Wraps a ProfileFlow as a (String) -> Unit callback, forwarding each typed string to typeName.
 */
package com.calrolia.desktop

import com.calrolia.tv.members.ProfileFlow

internal class TypeNameHandler(
    private val flow: ProfileFlow,
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        flow.typeName(p1)
    }
}
