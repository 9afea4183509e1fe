package com.calrolia.desktop.companion

import java.io.File
import java.security.MessageDigest

/**
 * The server account's session, read from your Calrolia server's data folder.
 *
 * The watch-from-anywhere part in a server-beside-you set-up can borrow the account your Calrolia
 * server already holds, by reading that server's data folder.
 *
 * The value is a credential. This class never writes or logs it anywhere.
 */
class ServerSessionFile(
    /** The server's own data folder, or null when the part was not told which folder that is. */
    val dataDir: File?,
) {
    /** Where the session file sits, or null with no data folder to look in. */
    val path: File?
        get() = dataDir?.let { File(it, SERVER_SESSION_FILE_NAME) }

    /**
     * Where the record of that session's account sits, next to the file above.
     *
     * JSON naming the account the server claimed with.
     */
    val recordPath: File?
        get() = dataDir?.let { File(it, SERVER_CLAIM_RECORD_NAME) }

    /**
     * The account id named in the server's claim record.
     *
     * Null when the file is unreadable, when the record is missing, or when it names nobody.
     */
    fun recordedAccountId(): String? {
        val record = recordPath ?: return null
        // A failure while checking or reading the file, such as a denied permission, counts the
        // same as a missing record.
        val text = runCatching { if (record.isFile) record.readText() else null }.getOrNull() ?: return null
        // Reads the one field with a pattern. Anything that fails to match is treated as no record.
        val id = Regex("\"accountId\"\\s*:\\s*\"([^\"]*)\"").find(text)?.groupValues?.get(1)
            ?.takeIf { it.isNotBlank() } ?: return null
        return id
    }

    /** Whether a usable session is there to borrow. A null or empty file is no session. */
    fun hasSession(): Boolean = read() != null

    /**
     * The server's session bearer, or null when there is none to borrow.
     *
     * A missing path, an unreadable file, and an empty file are all the same answer: no session.
     * The text is cached until the file's modification time or length changes.
     */
    fun read(): String? {
        // Path is null only when no data folder was given, so this returns before taking the lock.
        val file = path ?: return null
        // The gate keeps cached, stamp and length changing together, so one caller never sees text
        // from one version of the file with another version's stamp.
        synchronized(gate) {
            val exists = runCatching { file.isFile }.getOrDefault(false)
            if (!exists) {
                // Drop anything cached so a bearer taken off disk is not still held here.
                cached = null
                stamp = -1L
                length = -1L
                return null
            }
            // lastModified gives 0 when the time cannot be read, and length falls back to -1. A
            // change in either one forces a fresh read.
            val modified = runCatching { file.lastModified() }.getOrDefault(0L)
            val weight = runCatching { file.length() }.getOrDefault(-1L)
            // An empty or unreadable file leaves cached at null, so it is read again on every call
            // until real contents appear.
            if (cached != null && modified == stamp && weight == length) return cached
            val text = runCatching { file.readText() }.getOrNull()
            stamp = modified
            length = weight
            // Trimming drops a trailing newline from the bearer, and a file of only whitespace
            // counts as no session.
            cached = text?.trim()?.takeIf { it.isNotEmpty() }
            return cached
        }
    }

    private val gate = Any()

    private var cached: String? = null
    private var stamp = -1L
    private var length = -1L

    /** A short fingerprint of the borrowed session, safe to show. */
    fun fingerprint(): String? = read()?.let { fingerprintOf(it) }

    /**
     * Why there is no session on this picture, worded for the screen, or null when the file reads.
     *
     * Each way the server account can be missing gets its own answer, naming the thing to look at.
     */
    fun why(): String? {
        // Go by the supplied directory rather than by whether the file under it resolves, so a part
        // never told where the server keeps its data and a part told a folder that is not there get
        // different answers.
        val folder = dataDir
            ?: return "Calrolia's watch-from-anywhere part was not given your server's own data folder, so it cannot tell which Calrolia account your server belongs to."
        val file = path ?: return null
        val folderThere = runCatching { folder.isDirectory }.getOrDefault(false)
        if (!folderThere) {
            return "Calrolia's watch-from-anywhere part cannot see your server's data folder at " + folder +
                ". Check that the folder named in the file you pasted is the same one your server keeps its settings in."
        }
        val present = runCatching { file.isFile }.getOrDefault(false)
        if (!present) {
            return "Your server has not been set up with a Calrolia account yet, so there is nothing for watching away from home to use. Finish setting your server up in the Calrolia app, and this part will pick it up on its own."
        }
        // Running this before read() keeps a permission problem from being reported as an empty
        // file.
        val reads = runCatching { file.canRead().also { if (it) file.readText() } }.getOrDefault(false)
        if (!reads) {
            return "Calrolia's watch-from-anywhere part can see your server's account file but is not allowed to read it. That happens when the two parts run as different users on your box. Set them to the same user, or set this part up with its own account instead."
        }
        // This is reached only when the file reads, so it catches contents that are empty or
        // whitespace only and that read() trims away.
        if (read() == null) {
            return "Your server's account file is empty, so watching away from home has nothing to use. Set your server up again in the Calrolia app."
        }
        return null
    }

    companion object {
        /**
         * Build from the container's environment. An unset or blank variable gives no data folder
         * rather than an empty path the reader would then probe a relative file out of.
         */
        fun resolve(env: (String) -> String? = System::getenv): ServerSessionFile {
            val dir = env(SERVER_DATADIR_ENV)?.trim()?.takeIf { it.isNotEmpty() }
            return ServerSessionFile(dir?.let { File(it) })
        }

        /**
         * The first twelve hex characters of the bearer's SHA-256, enough to tell two sessions
         * apart and too little to replay one from.
         */
        fun fingerprintOf(bearer: String): String {
            // UTF-8 is fixed so the same bearer gives the same fingerprint whatever the platform's
            // default charset is.
            val digest = MessageDigest.getInstance("SHA-256").digest(bearer.toByteArray(Charsets.UTF_8))
            // SHA-256 gives 32 bytes, which is 64 hex characters. Twelve of them keep 48 bits.
            // "%02x" pads every byte to two digits and prints a negative byte as unsigned, so -1
            // gives "ff".
            return digest.joinToString("") { "%02x".format(it) }.take(12)
        }
    }
}
