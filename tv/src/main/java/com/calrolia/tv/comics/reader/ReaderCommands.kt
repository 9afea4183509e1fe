package com.calrolia.tv.comics.reader

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/** The way host input reaches an open reader: each page command sent is carried out in order. */
class ReaderCommands {
    private val channel = Channel<ReaderKeys.PageCommand>(Channel.UNLIMITED)

    /** Queues [command]; never suspends. [ReaderKeys.PageCommand.NONE] is dropped. */
    fun send(command: ReaderKeys.PageCommand) {
        if (command != ReaderKeys.PageCommand.NONE) channel.trySend(command)
    }

    internal val received: ReceiveChannel<ReaderKeys.PageCommand> get() = channel
}
