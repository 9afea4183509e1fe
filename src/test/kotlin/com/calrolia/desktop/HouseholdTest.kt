/*
 * Tests household member management against a running server. It calls the same top-level
 * functions the settings screens use and checks MemberActionOutcome values, the status text in
 * `line`, and real sign-in attempts made by signsIn. Each test runs inside household, which first
 * records the remembered member and the existing member ids. Afterwards it signs the owner in
 * again, restores the remembered member and removes every member added since. The PIN and password
 * helpers write their outcome text into line, clear busy, and bump reload only when something
 * changed.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.settings.HouseholdMember
import com.calrolia.tv.settings.MemberActionOutcome
import java.net.HttpURLConnection
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class HouseholdTest {
    private val line = mutableStateOf("")
    /**
     * Starts true, so the final assertFalse shows the helpers set it back.
     */
    private val busy = mutableStateOf(true)
    /**
     * Counts successful changes. Bad PINs and refusals for the owner leave it unchanged.
     */
    private val reload = mutableStateOf(0)

    @Test
    fun `members are added, listed, given a new password and removed, but never the last owner`() = household {
        // The name is given with spaces and the duplicate differs only in case, so names are
        // trimmed and compared without regard to case.
        assertEquals(MemberActionOutcome.DONE, addHouseholdMember(" Robin ", "first-pass"))
        assertEquals(MemberActionOutcome.REFUSED, addHouseholdMember("robin", "other-pass"))
        // An empty password is refused before anything is created; the check at the end confirms
        // no such member exists.
        assertEquals(MemberActionOutcome.EMPTY_PASSWORD, addHouseholdMember("Sam", ""))
        val robin = member("Robin")
        // A member added with a password is locked and is neither the owner nor the signed-in
        // user.
        assertEquals(true, robin.locked)
        assertFalse(robin.isOwner || robin.isYou)
        // The signed-in account is both the owner and the current user.
        val owner = member("admin")
        assertTrue(owner.isOwner && owner.isYou)

        assertEquals(MemberActionOutcome.DONE, setMemberPassword(robin.id, "second-pass"))
        // signsIn asks the server directly, so the old password must now fail and the new one
        // succeed.
        assertFalse(signsIn("Robin", "first-pass"))
        assertTrue(signsIn("Robin", "second-pass"))
        assertEquals(MemberActionOutcome.EMPTY_PASSWORD, setMemberPassword(robin.id, ""))

        // The owner cannot be removed, while an ordinary member can.
        assertEquals(MemberActionOutcome.REFUSED, removeHouseholdMember(owner.id))
        assertEquals(MemberActionOutcome.DONE, removeHouseholdMember(robin.id))
        assertTrue(members().none { it.name == "Robin" || it.name == "Sam" })
    }

    @Test
    fun `a PIN is 4 to 8 digits and never the owner's, and a PIN or a password can be taken off a profile`() = household {
        assertEquals(MemberActionOutcome.DONE, addHouseholdMember("Kim", "kim-pass"))
        val kim = member("Kim")
        val owner = member("admin")

        // A PIN containing a non-digit gets the format message and no reload.
        pin(kim, "12a4")
        assertEquals("A PIN is 4 to 8 digits.", line.value)
        assertEquals(0, reload.value)
        // The owner is refused a PIN and still signs in with its existing password.
        pin(owner, "1234")
        assertEquals("admin runs your server, so that profile keeps a full password instead of a PIN.", line.value)
        assertTrue(signsIn("admin", "admin"))

        // A valid four-digit PIN becomes the member's sign-in secret and reload reaches 1.
        pin(kim, "4321")
        assertEquals("Done. Kim now asks for its PIN.", line.value)
        assertEquals(1, reload.value)
        assertTrue(signsIn("Kim", "4321"))
        // null takes the PIN off, leaving the profile unlocked.
        pin(kim, null)
        assertEquals("Done. That profile no longer asks for anything.", line.value)
        assertEquals(false, member("Kim").locked)

        // A PIN is set again first, so clearing the password has a lock to remove.
        pin(kim, "8642")
        clearMemberPassword(kim.id, kim.name, line, busy, reload)
        assertEquals("Done. Kim no longer asks for a password.", line.value)
        assertEquals(false, member("Kim").locked)
        // The owner's password is never cleared.
        clearMemberPassword(owner.id, owner.name, line, busy, reload)
        assertEquals("admin runs your server, so that profile keeps its password.", line.value)
        assertTrue(signsIn("admin", "admin"))
        // Four successes count here (two PINs set, one PIN removed, one password cleared). The
        // three refusals add nothing.
        assertEquals(4, reload.value)
        assertFalse(busy.value)
    }

    @Test
    fun `who's watching asks a locked profile for its PIN, switches and reloads Home as them, and goes back to the owner`() = household {
        assertEquals(MemberActionOutcome.DONE, addHouseholdMember("Alex", "alex-pass"))
        pin(member("Alex"), "2468")
        // Driven through submitAdd, pickMember and submitSecret; forOwner true gives the owner's
        // view, where members can be added.
        val flow = ProfileFlow(deps.memberDoor, deps.memberSwitch)
        openOrRefreshProfile(forOwner = true, flow = flow)
        flow.typeName("Jo")
        submitAdd(flow)
        assertEquals("Done. Jo is on the list.", flow.line)
        // The same name in another case is refused with a message, and the newly added member has
        // no lock.
        flow.typeName("jo")
        submitAdd(flow)
        assertEquals("Someone in your household is already called jo.", flow.line)
        assertEquals(false, flow.rows.single { it.name == "Jo" }.locked)

        val alex = flow.rows.single { it.name == "Alex" }
        // Picking a locked member sets asking instead of switching, and a wrong secret leaves
        // switched false.
        pickMember(flow, alex)
        assertEquals(alex, flow.asking)
        submitSecret(flow, "0000")
        assertEquals("That PIN or password isn't right. Try again.", flow.line)
        assertFalse(flow.switched)
        submitSecret(flow, "2468")
        assertTrue(flow.switched)

        val homeAttempt = mutableStateOf(0)
        val settingsUser = mutableStateOf("admin")
        var home = false
        // Runs the home callback, raises homeAttempt to 1, sets the settings user name, switches
        // the catalog's user and remembers the member's id.
        resolveSwitchedUser(flow, { home = true }, homeAttempt, settingsUser)
        assertTrue(home)
        assertEquals(1, homeAttempt.value)
        assertEquals("Alex", settingsUser.value)
        assertEquals("Alex", deps.catalog.currentUserName())
        assertEquals(alex.id, rememberedMemberFlow())

        // Alex sees the household as the sign-in list; the owner's tile asks for the password, a free one does not.
        openOrRefreshProfile(forOwner = false, flow = flow)
        pickMember(flow, flow.rows.single { it.name == "Jo" })
        assertTrue(flow.switched)
        assertEquals("Jo", deps.catalog.currentUserName())
        openOrRefreshProfile(forOwner = false, flow = flow)
        // The owner's tile asks for a secret, so switchedTo stays null until the password is
        // submitted.
        pickMember(flow, flow.rows.single { it.name == "admin" })
        assertNull(flow.switchedTo)
        submitSecret(flow, "admin")
        assertEquals("admin", flow.switchedTo?.name)
        assertEquals("admin", deps.catalog.currentUserName())
    }

    @Test
    fun `changing my own password needs the current one`() = household {
        // Neither a wrong current password nor an empty new one changes anything on the server.
        assertEquals(MemberActionOutcome.NOT_PERMITTED, changeOwnPassword("not-it", "new-admin"))
        assertEquals(MemberActionOutcome.EMPTY_PASSWORD, changeOwnPassword("admin", ""))
        assertTrue(signsIn("admin", "admin"))
        try {
            assertEquals(MemberActionOutcome.DONE, changeOwnPassword("admin", "new-admin"))
            assertFalse(signsIn("admin", "admin"))
            assertTrue(signsIn("admin", "new-admin"))
        } finally {
            // Puts the original password back only if it no longer works, so the shared owner
            // account stays usable even after a failed assertion.
            if (!signsIn("admin", "admin")) assertEquals(MemberActionOutcome.DONE, changeOwnPassword("new-admin", "admin"))
        }
    }

    /**
     * Passes null as the fourth argument and shares the test's line, busy and reload states.
     */
    private suspend fun pin(member: HouseholdMember, pin: String?) =
        setMemberPin(member.id, member.name, pin, null, line, busy, reload)

    private suspend fun members(): List<HouseholdMember> {
        // loadHouseholdMembers writes into these states rather than returning a value. error must
        // stay null and members must be filled.
        val error = mutableStateOf<String?>(null)
        val members: MutableState<List<HouseholdMember>?> = mutableStateOf(null)
        loadHouseholdMembers(error, members)
        assertNull(error.value)
        return members.value!!
    }

    private suspend fun member(name: String): HouseholdMember = members().single { it.name == name }

    /**
     * Runs [block] signed in as the owner; afterwards the owner is signed in again, the remembered member is put
     * back and every member the test added is gone.
     */
    private fun household(block: suspend () -> Unit) = runBlocking {
        assertTrue(TestHome.signIn())
        deps.sessions.reset()
        val remembered = deps.prefs.rememberedMemberId()
        // Ids present before the test; cleanup removes any member not in this set.
        val before = members().map { it.id }.toSet()
        try {
            block()
        } finally {
            // Signs in again first, since a test may have switched to another member, and only
            // then restores and removes.
            assertTrue(TestHome.signIn())
            deps.sessions.reset()
            deps.prefs.saveRememberedMemberId(remembered)
            for (added in members().filter { it.id !in before }) assertEquals(MemberActionOutcome.DONE, removeHouseholdMember(added.id))
        }
    }

    /** Whether the server lets [name] sign in with [password]. */
    private fun signsIn(name: String, password: String): Boolean {
        // Posts the name and password as JSON to the server's AuthenticateByName endpoint. Only
        // HTTP 200 counts as a successful sign-in.
        val c = URI("${TestHome.jellyfin.url}/Users/AuthenticateByName").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"Username":"$name","Pw":"$password"}""".toByteArray()) }
        return c.responseCode == 200
    }
}
