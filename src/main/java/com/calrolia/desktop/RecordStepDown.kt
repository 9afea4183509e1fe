/*
 * Exposes classifier.recordStepDown as a (Long, AwayOrigin) -> Unit callback, forwarding the
 * stream generation and origin unchanged.
 */
package com.calrolia.desktop

import com.calrolia.tv.data.AwayOrigin
import com.calrolia.tv.data.TransportClassifier

class RecordStepDown(
    private val classifier: TransportClassifier,
) : (Long, AwayOrigin) -> Unit {
    override operator fun invoke(streamGen: Long, origin: AwayOrigin) =
        classifier.recordStepDown(streamGen, origin)
}
