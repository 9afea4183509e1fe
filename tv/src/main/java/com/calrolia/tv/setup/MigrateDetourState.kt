package com.calrolia.tv.setup

/** The wizard's detour to migrate from another server; its content sets how Back is handled. */
class MigrateDetourState {
    /** Back pressed on the detour: true when the detour handled it, false when the wizard should leave the detour. */
    var onBack: () -> Boolean = { false }
}
