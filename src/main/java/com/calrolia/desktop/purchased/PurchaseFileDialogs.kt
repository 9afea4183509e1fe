package com.calrolia.desktop.purchased

import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * File dialogs via [JFileChooser].
 *
 * Blocks until the user closes the dialog.
 */
object PurchaseFileDialogs {

    /** Show a "load this list" picker. Returns null if the user backed out. */
    fun pickExport(): File? {
        val chooser = JFileChooser().apply {
            dialogTitle = "Choose the purchase list you downloaded"
            // Directories are selectable as well, so the returned File may be a folder rather than
            // a file.
            fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
            isAcceptAllFileFilterUsed = true
            // Set after enabling accept-all so this filter, not "All Files", is the initial
            // choice; other extensions remain selectable.
            fileFilter = FileNameExtensionFilter(
                "Store exports (*.zip, *.json, *.csv)", "zip", "json", "csv",
            )
            currentDirectory = downloadsOrHome()
        }
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            chooser.selectedFile
        } else null
    }

    /**
     * Show a "save this list" dialog. The suggested [File] is pre-filled as the selected file.
     * Returns the file the user confirmed, or null on Cancel.
     */
    fun pickDestination(suggested: File): File? {
        val chooser = JFileChooser().apply {
            dialogTitle = "Save your purchase list"
            fileSelectionMode = JFileChooser.FILES_ONLY
            isAcceptAllFileFilterUsed = true
            fileFilter = FileNameExtensionFilter("Calrolia purchase list (*.json)", "json")
            selectedFile = suggested
        }
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        // Any dot counts as an extension: "my.list" is kept as it is, while "list" becomes
        // "list.json".
        return chooser.selectedFile?.let { chosen ->
            // Append `.json` when the chosen name has no extension at all.
            if (chosen.name.contains('.')) chosen else File(chosen.parentFile, chosen.name + ".json")
        }
    }

    private fun downloadsOrHome(): File {
        // Falls back to the working directory when user.home is unset.
        val home = File(System.getProperty("user.home") ?: ".")
        val downloads = File(home, "Downloads")
        return if (downloads.isDirectory) downloads else home
    }
}
