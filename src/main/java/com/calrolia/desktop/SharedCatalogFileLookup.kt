package com.calrolia.desktop

import com.calrolia.desktop.purchased.ImportPurchases
import java.io.File

/**
 * Returns the shared catalog [File] from [ImportPurchases].
 */
internal class SharedCatalogFileLookup(private val receiver: ImportPurchases) {
    /**
     * Not suspending, and nothing here checks whether the returned file exists.
     */
    operator fun invoke(): File = receiver.sharedCatalogFile()
}
