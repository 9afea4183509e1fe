package com.calrolia.tv.remote

import com.calrolia.tv.settings.SettingsDevice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A device session the plane opened: after an e-mail code, or by redeeming a pairing or claim code. */
@Serializable
data class AccountSession(val accountId: String, val sessionToken: String, val entitled: Boolean = false)

/** A redeemed pairing code: the new session, and the home server with the scoped Jellyfin sign-in it opens. */
@Serializable
data class PairingRedeemed(
    val accountId: String,
    val sessionToken: String,
    val entitled: Boolean = false,
    val homeServer: AccountHomeServer? = null,
    val scopedJellyfin: ScopedJellyfin? = null,
)

/** The scoped Jellyfin account a remote viewer signs in with. */
@Serializable
data class ScopedJellyfin(val token: String? = null, val userId: String? = null)

@Serializable
data class RegisteredHomeServer(val homeServerId: String)

/** `remote_status`: a non-blank [funnelHostname] means the server is live away from home. */
@Serializable
data class RemoteStatus(val funnelHostname: String? = null, val enabled: Boolean = false)

/** What the household asked of the hub: publish the funnel, or take it down. */
@Serializable
enum class DesiredIngress {
    @SerialName("off") Off,
    @SerialName("funnel") Funnel,
}

@Serializable
data class DesiredIngressSet(val desiredUpdatedAt: String? = null)

/** The hub's poll: the desired ingress and who set it, whether a scope is on file, and re-issues to fulfil. */
@Serializable
data class HubPoll(
    val desiredIngress: DesiredIngress? = null,
    val desiredUpdatedAt: String? = null,
    val desiredBy: String? = null,
    val hasScope: Boolean = false,
    val pendingReissues: List<PendingReissue> = emptyList(),
    val lapsedReissuePurposes: List<String> = emptyList(),
)

/** A remote viewer's request for a fresh scoped token; the hub mints it for [purpose]. */
@Serializable
data class PendingReissue(val requestId: String, val purpose: String)

@Serializable
data class ReissueRequests(val requests: List<PendingReissue> = emptyList(), val lapsed: List<String> = emptyList())

/** A viewer's re-issue: `pending` until the hub fulfils it, then `ready` with the new scoped sign-in. */
@Serializable
data class ReissueTicket(
    val status: String,
    val token: String? = null,
    val userId: String? = null,
    val funnelHostname: String? = null,
)

/** A one-time code; [pairingCodeId] names it in the scope the hub reports for it. */
@Serializable
data class PairingCode(val code: String, val pairingCodeId: String? = null, val expiresAt: String? = null)

@Serializable
data class Checkout(val checkoutUrl: String? = null)

@Serializable
internal data class DeviceList(val devices: List<SettingsDevice> = emptyList())
