package com.calrolia.desktop

import com.calrolia.tv.members.ProfileFlow
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds typeName to one flow so it can be passed as a String-to-Unit callback.
 */
internal class TypeNameReference(receiver: ProfileFlow) : FunctionReferenceImpl(1, receiver, ProfileFlow::class.java, "typeName", "typeName(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as ProfileFlow).typeName(p0)
    }
}
