package com.calrolia.desktop.companion

/**
 * Which kind of server a part sits beside.
 *
 * The wire word is the value of [SIDECAR_MODE_ENV] and is printed in the refusal as it is.
 */
enum class SidecarMode(val wire: String, val coLocatedServerUrl: String, val runsBringUp: Boolean) {
    /**
     * Sits beside a media server somebody else set up at [coLocatedServerUrl], and can set one up
     * for you.
     */
    Companion("companion", "http://127.0.0.1:8096", runsBringUp = true),

    /**
     * Sits beside a Calrolia server at [coLocatedServerUrl] and only runs watching from anywhere.
     */
    Sidecar("sidecar", CALROLIA_SERVER_LOOPBACK_URL, runsBringUp = false),
    /**
     * Wire words must stay lowercase. sidecarModeOf case-folds its input before comparing, so an
     * uppercase word here could never match.
     */
    ;
}
