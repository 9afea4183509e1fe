/*
 * Exposes the classifier's midFilmCap as a two-argument function value, passing both nullable
 * arguments through unchanged.
 */
package com.calrolia.desktop

import com.calrolia.tv.data.TransportClassifier

internal class MidFilmCapFunction(private val classifier: TransportClassifier) : (Long?, Long?) -> Long? {
    override operator fun invoke(cap: Long?, minStartSec: Long?): Long? {
        return classifier.midFilmCap(cap, minStartSec)
    }
}
