package com.calrolia.desktop.vlc

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The frame ring: N pooled buffers, with the display taking the newest finished one.
 *
 * The producer and the consumer run on different threads. Each slot carries a generation
 * that the producer bumps whenever it starts writing into it; a lease remembers the
 * generation it was taken at, so a read the producer lapped is counted as torn when the
 * lease closes.
 *
 * The pooled buffers are opaque to the ring.
 */
public class FrameRing<B : Any> {

    /** A pooled buffer plus its reuse generation, so a torn lease is detectable. */
    public class Slot<B : Any> internal constructor(
        /** This slot's fixed position, which is what the ring retires by. */
        public val index: Int,
        /** The pooled buffer, made once at [allocate] time. */
        public val buffer: B,
    ) {
        /** Bumped each time the producer starts writing into this slot, so a lease read across a reuse is detectable. */
        internal val generation: AtomicLong = AtomicLong()
    }

    /** A consumer's hold on one frame. Closing it is what frees the slot to be reused. */
    public inner class Lease internal constructor(
        private val slot: Slot<B>,
        public val sequence: Long,
        private val generationAtAcquire: Long,
    ) : AutoCloseable {
        public val index: Int get() = slot.index
        public val buffer: B get() = slot.buffer
        private var closed: Boolean = false

        override fun close() {
            // Closing twice counts a torn read and clears the lease only once.
            if (closed) return
            closed = true
            if (slot.generation.get() != generationAtAcquire) tornCount.incrementAndGet()
            // Clears the lease only if it still names this slot.
            leasedIndex.compareAndSet(slot.index, NONE)
            // Runs the frees that waited on this lease's buffer.
            freeRetired()
        }
    }

    @Volatile private var slots: Array<Slot<B>> = emptyArray()

    /** Index of the newest published frame, or [NONE] before the first. */
    private val newestIndex = AtomicInteger(NONE)

    /** Monotonic publish count; [NO_SEQUENCE] means nothing yet. */
    private val newestSequence = AtomicLong(NO_SEQUENCE)

    /** The slot a consumer holds, so a recycle never takes it. */
    private val leasedIndex = AtomicInteger(NONE)

    /** The producer's reserved slot between [beginWrite] and [publish]. */
    @Volatile private var writingIndex: Int = NONE

    private val publishedCount = AtomicLong()
    private val consumedCount = AtomicLong()
    private val droppedCount = AtomicLong()
    private val tornCount = AtomicLong()

    /** The sequence of the last frame the consumer took. */
    @Volatile private var lastAcquiredSequence: Long = NO_SEQUENCE

    /**
     * Buffers whose free must wait for their lease to close, in retirement order.
     *
     * Retirement defers rather than waits, so the producer never blocks.
     */
    private val retired: ConcurrentLinkedQueue<() -> Unit> = ConcurrentLinkedQueue()

    /** Free callbacks deferred rather than run at once, because a lease held their buffer. */
    private val deferredFreeCount = AtomicLong()

    public val capacity: Int get() = slots.size

    /**
     * Register [count] buffers. [make] creates a buffer for a slot index; [free] releases
     * one.
     *
     * Re-allocating retires the previous set: its buffers are freed at once, except the one
     * a consumer's lease may be reading, which is freed when that lease closes.
     */
    public fun allocate(count: Int, make: (Int) -> B, free: (B) -> Unit = {}) {
        require(count >= MIN_CAPACITY) {
            "a frame ring of $count is refused: MEASURED at 4K HEVC 10-bit, one reused buffer " +
                "delivers 23.32 fps with 12 lost against 3 buffers' 23.98 with none. " +
                "The ring is the difference, not the window length."
        }
        val previous = slots
        slots = Array(count) { index -> Slot(index, make(index)) }
        newestIndex.set(NONE)
        newestSequence.set(NO_SEQUENCE)
        writingIndex = NONE
        // With both sequences back at -1, the new set's first publish (sequence 0) reads as
        // unread.
        lastAcquiredSequence = NO_SEQUENCE
        // Retired after the new slots are in place; the lease index is kept, so an open lease
        // still defers its old buffer's free.
        retire(previous, free)
    }

    /**
     * Drop every slot and free its buffer. A buffer a consumer is leasing goes through the
     * same deferred path [allocate] retires by and is freed when its lease closes.
     */
    public fun release(free: (B) -> Unit = {}) {
        val previous = slots
        slots = emptyArray()
        newestIndex.set(NONE)
        newestSequence.set(NO_SEQUENCE)
        writingIndex = NONE
        retire(previous, free)
    }

    private fun retire(previous: Array<Slot<B>>, free: (B) -> Unit) {
        val leased = leasedIndex.get()
        previous.forEach { slot ->
            if (slot.index == leased) {
                deferredFreeCount.incrementAndGet()
                retired.add { free(slot.buffer) }
            } else {
                free(slot.buffer)
            }
        }
        // The lease may have closed between the read above and the add; without this the
        // deferred free could wait for a lease close that never comes.
        if (leasedIndex.get() == NONE) freeRetired()
    }

    /** Run every pending deferred free. */
    private fun freeRetired() {
        // Drains until the queue is empty.
        while (true) retired.poll()?.invoke() ?: break
    }

    /**
     * The slot the producer should decode into. Skips the newest published slot and the
     * slot a consumer is leasing when it can; with 3+ buffers such a slot always exists.
     */
    public fun beginWrite(): Slot<B>? {
        val current = slots
        if (current.isEmpty()) return null
        val avoid = newestIndex.get()
        val leased = leasedIndex.get()
        // Prefer a slot that is neither the newest nor leased, so the display keeps a finished
        // frame and the reader's buffer is untouched.
        val index = (0 until current.size).firstOrNull { it != avoid && it != leased }
            ?: (0 until current.size).firstOrNull { it != leased }
            ?: 0
        val slot = current[index]
        // Bumped before any decoding, so a lease that read this slot's earlier frame sees a
        // mismatch when it closes.
        slot.generation.incrementAndGet()
        writingIndex = index
        return slot
    }

    /** The producer finished writing; make its slot the newest. */
    public fun publish() {
        val index = writingIndex
        // Without a beginWrite since the last reset, there is nothing to publish.
        if (index == NONE) return
        // A publish the consumer never read is a dropped frame.
        if (newestSequence.get() > lastAcquiredSequence) droppedCount.incrementAndGet()
        newestIndex.set(index)
        // The index is set before the sequence moves, so acquire never sees a new sequence paired
        // with the old slot.
        newestSequence.incrementAndGet()
        publishedCount.incrementAndGet()
    }

    public val publishedSequence: Long get() = newestSequence.get()
    public val framesPublished: Long get() = publishedCount.get()
    public val framesConsumed: Long get() = consumedCount.get()
    public val framesDropped: Long get() = droppedCount.get()
    public val tornReads: Long get() = tornCount.get()
    public val deferredFrees: Long get() = deferredFreeCount.get()
    public val buffersAwaitingRelease: Int get() = retired.size

    /**
     * Take the newest unread frame, or null when nothing new arrived since the last take.
     *
     * Returning null is not an error.
     * Only one lease is outstanding at a time; acquiring while one is still open returns null,
     * because handing out a second slot could put the producer on a buffer being read.
     */
    public fun acquire(): Lease? {
        // One snapshot of the array for the whole call, since allocate and release replace it.
        val current = slots
        if (current.isEmpty()) return null
        if (leasedIndex.get() != NONE) return null
        while (true) {
            val sequence = newestSequence.get()
            if (sequence == NO_SEQUENCE || sequence <= lastAcquiredSequence) return null
            val index = newestIndex.get()
            // Rejects NONE, and an index that does not fit the slot array this call read.
            if (index !in current.indices) return null
            leasedIndex.set(index)
            // Re-read after the lease is set: if the newest frame is unchanged, the producer's
            // next beginWrite sees this slot as leased and skips it; otherwise the loop retries
            // with the newer frame.
            if (newestSequence.get() == sequence && newestIndex.get() == index) {
                lastAcquiredSequence = sequence
                // allocate or release replaced the array after the snapshot, so this frame belongs
                // to the retired set: undo the take and let any deferred free run.
                if (slots !== current) {
                    lastAcquiredSequence = NO_SEQUENCE
                    leasedIndex.set(NONE)
                    freeRetired()
                    return null
                }
                consumedCount.incrementAndGet()
                // The generation is captured after the lease is visible, so any later beginWrite
                // on this slot makes close count the read as torn.
                return Lease(current[index], sequence, current[index].generation.get())
            }
            // The producer published past the slot between the read and the lock; take that one.
            leasedIndex.set(NONE)
        }
    }

    internal fun slotAt(index: Int): Slot<B> = slots[index]

    public companion object {
        /** The smallest ring [allocate] accepts. */
        public const val MIN_CAPACITY: Int = 3
        public const val DEFAULT_CAPACITY: Int = 3

        /**
         * -1 is never a slot index.
         */
        private const val NONE = -1

        /** So the first real sequence (0) reads as a change relative to "nothing taken yet". */
        private const val NO_SEQUENCE: Long = -1L
    }
}
