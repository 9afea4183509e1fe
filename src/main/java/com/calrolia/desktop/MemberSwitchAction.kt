package com.calrolia.desktop

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.members.MemberSession
import com.calrolia.tv.members.MemberSwitchAnswer

/** Switches to a member through a fresh [MemberSession]. */
internal class MemberSwitchAction(private val prefs: AppPrefs) {
    /**
     * A new MemberSession is built on every call, so no session state carries over between
     * switches; a null secret is passed through unchanged.
     */
    suspend operator fun invoke(memberId: String, secret: String?): MemberSwitchAnswer =
        MemberSession(prefs).switchTo(memberId, secret).also {
            // The cached session still holds the previous member's sign-in.
            if (it == MemberSwitchAnswer.SWITCHED) deps.sessions.reset()
        }
}
