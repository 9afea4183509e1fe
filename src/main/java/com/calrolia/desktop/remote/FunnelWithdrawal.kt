package com.calrolia.desktop.remote

/**
 * Whether a Funnel withdrawal provably took every exposure down.
 *
 * @property NothingToDo no exposure was believed up, so nothing was run
 * @property Withdrawn every believed exposure was read back as gone
 * @property Unconfirmed a withdrawal was run and could not be read back as done
 */
enum class FunnelWithdrawal {
    NothingToDo,
    Withdrawn,
    /**
     * Unlike Withdrawn, this leaves the exposure possibly still public.
     */
    Unconfirmed,
}
