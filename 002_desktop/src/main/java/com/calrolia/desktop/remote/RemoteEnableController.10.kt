package com.calrolia.desktop.remote

/**
 * Home server results are a private sealed type, so a `when` expression over them must cover all
 * three cases.
 */
class RemoteEnableController {

    /**
     * Outcome of a home server request.
     */
    private sealed interface HomeServerResult {
        /** success, carrying the returned `id` */
        data class Ok(val id: String) : HomeServerResult
        /** authentication expired */
        data object AuthExpired : HomeServerResult
        /** any other failure, with its message */
        data class Failed(val message: String) : HomeServerResult
    }

}
