package com.calrolia.desktop.audio

import com.sun.jna.Callback
import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Collections
import org.freedesktop.gstreamer.Element

/**
 * Installs the TLS trust GLib's TLS backend uses for GStreamer's `https://` streams.
 *
 * The database we hand GLib is an anchor file WE build from the shipped `cacert.pem`
 * plus, optionally, the `Windows-ROOT` keystore:
 *
 *   set_default_database(g_tls_file_database_new(merged.pem, NULL));
 *
 * The file is validated by actually loading it into GTlsFileDatabase - if GLib rejects
 * it, the anchors were never applied and that is reported, not assumed. Whether the
 * new database really became the backend's default is checked and reported as well.
 */
object GstTlsTrust {

    enum class Outcome {
        /** Trust replaced; https will validate against the merged anchor file. */
        INSTALLED,
        /** This glib has no TLS backend at all (no gioopenssl/gnutls/schannel). */
        NO_TLS_BACKEND,
        /** The shipped CA bundle held no parseable certificate. */
        NO_ANCHORS,
        /** Could not write the merged anchor file to disk. */
        ANCHORS_UNWRITABLE,
        /** glib refused to load the PEM as a TLS client database. */
        DATABASE_REJECTED,
        /** The database was built but did not become the backend's default. */
        NOT_INSTALLED,
    }

    data class Report(
        val outcome: Outcome,
        val anchorsFile: String?,
        val shippedAnchors: Int,
        val windowsAnchors: Int,
        val totalAnchors: Int,
        val windowsStoreStatus: String,
        val backendType: String,
        val databaseTypeBefore: String,
        val databaseTypeAfter: String,
        val elapsedMs: Long,
        val detail: String,
    ) {
        val ok: Boolean get() = outcome == Outcome.INSTALLED

        /**
         * One pipe-delimited line, so the whole report fits a single log entry.
         */
        fun line(): String =
            "GstTlsTrust|outcome=$outcome|anchors=$totalAnchors(shipped=$shippedAnchors," +
                "windows=$windowsAnchors)|windowsStore=$windowsStoreStatus" +
                "|backend=$backendType|db=$databaseTypeBefore->$databaseTypeAfter" +
                "|ms=$elapsedMs|file=$anchorsFile|detail=$detail"
    }

    private const val GLIB_LIB = "glib-2.0-0"
    private const val GIO_LIB = "gio-2.0-0"
    private const val GOBJECT_LIB = "gobject-2.0-0"

    private fun lib(name: String): NativeLibrary = NativeLibrary.getInstance(name)

    /** Resolve a symbol, or null if the loaded vintage lacks it. */
    private fun fn(libName: String, symbol: String): Function? =
        try {
            lib(libName).getFunction(symbol)
        } catch (_: UnsatisfiedLinkError) {
            null
        }

    /**
     * Unlike fn(), a missing symbol here is an exception that ends the caller.
     */
    private fun need(libName: String, symbol: String): Function =
        fn(libName, symbol)
            ?: throw IllegalStateException("$libName is missing $symbol - not a GLib of the expected vintage")

    private fun utf8(s: String): Memory {
        val b = s.toByteArray(Charsets.UTF_8)
        // One extra byte holds the NUL terminator, e.g. "ab" takes 3 bytes.
        val m = Memory(b.size.toLong() + 1)
        m.write(0, b, 0, b.size)
        m.setByte(b.size.toLong(), 0)
        return m
    }

    /** GError: { GQuark domain; gint code; gchar *message; } */
    private class GErr(val domain: String, val code: Int, val message: String) {
        override fun toString() = "$domain/$code: $message"
    }

    private fun takeError(ref: PointerByReference): GErr? {
        val p = ref.value ?: return null
        // The GError layout is read by hand: domain quark at offset 0, code at 4, message pointer
        // at 8. The two 4-byte ints place the pointer at 8 on both 32- and 64-bit builds.
        val domainQuark = p.getInt(0)
        val code = p.getInt(4)
        val msgPtr = p.getPointer(8)

        val quarkName = fn(GLIB_LIB, "g_quark_to_string")
            ?.invoke(Pointer::class.java, arrayOf(domainQuark)) as? Pointer
        val domain = quarkName?.getString(0, "UTF-8") ?: "quark#$domainQuark"
        val message = msgPtr?.getString(0, "UTF-8") ?: "(no message)"

        // The GError is freed here and the reference cleared, so each error is taken once and a
        // second call returns null.
        fn(GLIB_LIB, "g_error_free")?.invoke(arrayOf(p))
        ref.value = null
        return GErr(domain, code, message)
    }

    private fun typeName(instance: Pointer?): String {
        if (instance == null) return "(null)"
        return try {
            // First field of every GObject is GTypeInstance { GTypeClass *g_class; }.
            // GTypeClass is { GType g_type; }. So: instance -> klass -> gtype -> name.
            val klass = instance.getPointer(0) ?: return "(no class)"
            val gtype = Pointer.nativeValue(klass.getPointer(0))
            val n = fn(GOBJECT_LIB, "g_type_name")?.invoke(Pointer::class.java, arrayOf(gtype)) as? Pointer
            n?.getString(0, "UTF-8") ?: "gtype#$gtype"
        } catch (t: Throwable) {
            "(unreadable: ${t.javaClass.simpleName})"
        }
    }

    private fun backend(): Pointer? =
        need(GIO_LIB, "g_tls_backend_get_default").invoke(Pointer::class.java, emptyArray<Any>()) as? Pointer

    private fun supportsTls(b: Pointer?): Boolean =
        need(GIO_LIB, "g_tls_backend_supports_tls").invokeInt(arrayOf(b)) != 0

    private fun defaultDatabase(b: Pointer?): Pointer? =
        need(GIO_LIB, "g_tls_backend_get_default_database").invoke(Pointer::class.java, arrayOf(b)) as? Pointer

    /**
     * Make GStreamer's TLS clients validate against a trust store built from the
     * shipped anchors (and, optionally, the Windows root store).
     *
     * Safe to call more than once; a second call rebuilds the database.
     *
     * @param shippedAnchors  the `cacert.pem` shipped with the bundle.
     * @param workDir         where to write the merged anchor file.
     * @param includeWindowsRoots pull the OS certificate store in too.
     */
    @JvmStatic
    @JvmOverloads
    fun install(shippedAnchors: File, workDir: File, includeWindowsRoots: Boolean = true): Report {
        val t0 = System.nanoTime()
        // backend() and supportsTls() go through need(), so a GIO without these symbols throws out
        // of install instead of returning an Outcome.
        val b = backend()
        val backendType = typeName(b)

        if (b == null || !supportsTls(b)) {
            return Report(
                Outcome.NO_TLS_BACKEND, null, 0, 0, 0, "not read",
                backendType, "-", "-", elapsedMs = installMs(t0),
                detail = "no TLS backend: this bundle is missing gioopenssl.dll or its " +
                    "OpenSSL DLLs, so every https:// URI will fail regardless of the server's certificate",
            )
        }

        // Read before anything changes, so the report can show the database type moving from
        // before to after.
        val dbBefore = typeName(defaultDatabase(b))

        val shipped = readPem(shippedAnchors)
        // The Windows store is read before the shipped bundle is checked, so a NO_ANCHORS report
        // still carries its count.
        val (winCerts, winStatus) = if (includeWindowsRoots) windowsRootStore() else (emptyList<X509Certificate>() to "skipped")

        if (shipped.isEmpty()) {
            return Report(
                Outcome.NO_ANCHORS, null, 0, winCerts.size, 0, winStatus,
                backendType, dbBefore, dbBefore, installMs(t0),
                detail = "no parseable certificate in the shipped CA bundle at " +
                    "${shippedAnchors.absolutePath} (exists=${shippedAnchors.isFile}, " +
                    "bytes=${if (shippedAnchors.isFile) shippedAnchors.length() else -1})",
            )
        }

        val anchorsFile = File(workDir, "calrolia-gst-anchors.pem")
        val total = try {
            writeAnchors(anchorsFile, shipped, winCerts)
        } catch (t: Throwable) {
            return Report(
                Outcome.ANCHORS_UNWRITABLE, anchorsFile.absolutePath, shipped.size, winCerts.size,
                0, winStatus, backendType, dbBefore, dbBefore, installMs(t0),
                detail = "could not write the merged anchors file: $t",
            )
        }

        val err = PointerByReference()
        val db = need(GIO_LIB, "g_tls_file_database_new")
            .invoke(Pointer::class.java, arrayOf(utf8(anchorsFile.absolutePath.replace('\\', '/')), err)) as? Pointer
        // The error is taken even when db is non-null, so any GError set alongside it is still
        // freed.
        val dbErr = takeError(err)
        if (db == null) {
            return Report(
                Outcome.DATABASE_REJECTED, anchorsFile.absolutePath, shipped.size, winCerts.size,
                total, winStatus, backendType, dbBefore, dbBefore, installMs(t0),
                detail = "g_tls_file_database_new refused the anchors file: ${dbErr ?: "(no GError)"}",
            )
        }

        need(GIO_LIB, "g_tls_backend_set_default_database").invoke(arrayOf(b, db))

        val after = defaultDatabase(b)
        val dbAfter = typeName(after)
        // Success is judged by pointer identity: the backend must now hand back exactly the
        // database just created.
        if (after == null || after != db) {
            return Report(
                Outcome.NOT_INSTALLED, anchorsFile.absolutePath, shipped.size, winCerts.size,
                total, winStatus, backendType, dbBefore, dbAfter, installMs(t0),
                detail = "g_tls_backend_set_default_database did not take: " +
                    "default is $after, expected $db",
            )
        }

        // These fields are set only on INSTALLED; a later failed call leaves the earlier values in
        // place.
        installedDatabase = db
        installedAnchorsFile = anchorsFile.absolutePath
        return Report(
            Outcome.INSTALLED, anchorsFile.absolutePath, shipped.size, winCerts.size, total,
            winStatus, backendType, dbBefore, dbAfter, installMs(t0),
            detail = "strict TLS now validates against $total anchors we control",
        )
    }

    // The installed database and the file it was loaded from.
    @Volatile private var installedDatabase: Pointer? = null
    @Volatile private var installedAnchorsFile: String? = null

    /** True once a trust store we built is the backend's default. */
    @JvmStatic
    fun isInstalled(): Boolean = installedDatabase != null

    @JvmStatic
    fun installedAnchorsPath(): String? = installedAnchorsFile

    // ---- anchors ------------------------------------------------------------

    private fun readPem(f: File): List<X509Certificate> {
        // A missing or unreadable file yields an empty list, which install reports as NO_ANCHORS.
        if (!f.isFile) return emptyList()
        val text = try {
            f.readText(Charsets.US_ASCII)
        } catch (_: Throwable) {
            return emptyList()
        }
        val cf = try {
            CertificateFactory.getInstance("X.509")
        } catch (_: Throwable) {
            return emptyList()
        }
        val out = ArrayList<X509Certificate>()
        val begin = "-----BEGIN CERTIFICATE-----"
        val end = "-----END CERTIFICATE-----"
        var i = text.indexOf(begin)
        while (i >= 0) {
            // END is searched from this BEGIN; a BEGIN with no END after it ends the scan.
            val j = text.indexOf(end, i)
            if (j < 0) break
            val block = text.substring(i, j + end.length)
            try {
                val c = cf.generateCertificate(block.byteInputStream(Charsets.US_ASCII))
                if (c is X509Certificate) out.add(c)
            } catch (_: Throwable) {
                // one bad block must not cost us the rest of the bundle
            }
            // The next BEGIN is searched from the previous END, so no block is read twice.
            i = text.indexOf(begin, j)
        }
        return out
    }

    /** @return the roots in Windows' certificate store, or an empty list + status. */
    private fun windowsRootStore(): Pair<List<X509Certificate>, String> {
        return try {
            // Any failure here, including a platform without this store, becomes an empty list
            // with an "unavailable" status rather than an exception.
            val ks = KeyStore.getInstance("Windows-ROOT")
            ks.load(null, null)
            val out = ArrayList<X509Certificate>()
            for (alias in ks.aliases().toList()) {
                val c = try {
                    // One unreadable entry is skipped without losing the rest of the store.
                    ks.getCertificate(alias)
                } catch (_: Throwable) {
                    null
                }
                if (c is X509Certificate) out.add(c)
            }
            // The status carries how many roots were read, e.g. ok(57).
            Pair(out, "ok(${out.size})")
        } catch (t: Throwable) {
            // Not Windows, or a JDK without the store.
            Pair(emptyList(), "unavailable:${t.javaClass.simpleName}")
        }
    }

    /**
     * Write a PEM bundle, de-duplicated by fingerprint. Moved into place atomically
     * where the filesystem allows it.
     */
    private fun writeAnchors(target: File, shipped: List<X509Certificate>, windows: List<X509Certificate>): Int {
        target.parentFile?.mkdirs()

        val seen = HashSet<String>()
        // Initial capacity assumes 512 chars per certificate, e.g. 140 certificates reserve
        // 71,680; the builder grows past that if needed.
        val sb = StringBuilder(512 * (shipped.size + windows.size))
        var n = 0
        // Shipped certificates come first, so a root present in both sets is labelled "shipped"
        // and the Windows copy is skipped.
        for ((origin, certs) in listOf("shipped" to shipped, "windows-root" to windows)) {
            for (c in certs) {
                val der = try {
                    c.encoded
                } catch (_: Throwable) {
                    continue
                }
                // Duplicates are keyed on the SHA-256 of the DER encoding, so equal certificates
                // from different sources collapse to one entry.
                if (!seen.add(fingerprint(der))) continue
                // The "# origin subject" line sits outside BEGIN/END, so it is not part of any
                // certificate block.
                sb.append("# ").append(origin).append(' ')
                    .append(oneLine(c.subjectX500Principal.name)).append('\n')
                sb.append("-----BEGIN CERTIFICATE-----\n")
                // 64-character lines match the usual PEM body width.
                sb.append(
                    Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der),
                )
                sb.append("\n-----END CERTIFICATE-----\n")
                n++
            }
        }

        // The temporary file lives beside the target so the move stays within one filesystem.
        val tmp = File(target.parentFile, target.name + ".tmp")
        // A write failure propagates to install, which reports ANCHORS_UNWRITABLE.
        tmp.writeText(sb.toString(), Charsets.US_ASCII)
        try {
            Files.move(
                tmp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: Throwable) {
            // Some filesystems do not support ATOMIC_MOVE; fall back to a plain replace.
            Files.move(
                tmp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
        // The count is taken after de-duplication, so it can be below shipped plus Windows.
        return n
    }

    private fun fingerprint(der: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        // A SHA-256 digest Base64-encodes to 44 characters.
        return Base64.getEncoder().encodeToString(md.digest(der))
    }

    /**
     * Line breaks are flattened and the result capped at 120 characters, so a subject cannot break
     * the comment line.
     */
    private fun oneLine(s: String) = s.replace('\n', ' ').replace('\r', ' ').take(120)

    /** GTlsCertificateFlags bits and their names. */
    private val CERT_FLAGS = listOf(
        0x001 to "UNKNOWN_CA",
        0x002 to "BAD_IDENTITY",
        0x004 to "NOT_ACTIVATED",
        0x008 to "EXPIRED",
        0x010 to "REVOKED",
        0x020 to "INSECURE",
        0x040 to "GENERIC_ERROR",
    )

    private fun certFault(flags: Int): String {
        if (flags == 0) return "none"
        val named = CERT_FLAGS.filter { (flags and it.first) != 0 }.joinToString("+") { it.second }
        // known is 0x7f; e.g. flags 0x009 give "UNKNOWN_CA+EXPIRED" and 0x108 give
        // "EXPIRED+other:0x100".
        val known = CERT_FLAGS.fold(0) { acc, f -> acc or f.first }
        val unknown = flags and known.inv()
        return buildString {
            append(named)
            if (unknown != 0) {
                if (isNotEmpty()) append('+')
                append("other:0x%x".format(unknown))
            }
        }
    }

    /**
     * Connect to an endpoint with the GLib we actually run, force the TLS handshake,
     * and report exactly what failed.
     */
    @JvmStatic
    @JvmOverloads
    fun diagnose(host: String, port: Int, timeoutSeconds: Int = 8): Diagnosis {
        val t0 = System.nanoTime()
        val b = backend()
        val backendType = typeName(b)

        if (b == null || !supportsTls(b)) {
            return Diagnosis(
                Reach.NO_TLS_BACKEND, host, port, certificateFault = "-", errorDomain = "-",
                errorCode = 0, message = "no TLS backend in this process ($backendType) - " +
                    "the bundle is missing gioopenssl.dll",
                tcpMs = -1, elapsedMs = diagnoseMs(t0),
            )
        }

        var client: Pointer? = null
        var conn: Pointer? = null
        var identity: Pointer? = null
        var tls: Pointer? = null
        try {
            client = need(GIO_LIB, "g_socket_client_new").invoke(Pointer::class.java, emptyArray<Any>()) as? Pointer
            need(GIO_LIB, "g_socket_client_set_timeout")
                .invoke(arrayOf(client!!, timeoutSeconds))

            val ce = PointerByReference()
            conn = need(GIO_LIB, "g_socket_client_connect_to_host")
                .invoke(Pointer::class.java, arrayOf(client, utf8(host), port.toShort(), Pointer.NULL, ce))
                as? Pointer
            val tcpMs = diagnoseMs(t0)
            if (conn == null) {
                val e = takeError(ce)
                // Only resolver-domain errors count as a DNS failure; a refused or timed-out
                // connect reads as unreachable.
                val reach = if (e?.domain == "g-resolver-error-quark") Reach.DNS_FAILED else Reach.UNREACHABLE
                return Diagnosis(
                    reach, host, port, "-", e?.domain ?: "-", e?.code ?: 0,
                    e?.message ?: "connect failed with no GError", tcpMs, diagnoseMs(t0),
                )
            }

            // The server identity the peer certificate is checked against.
            identity = need(GIO_LIB, "g_network_address_new")
                .invoke(Pointer::class.java, arrayOf(utf8(host), port.toShort())) as? Pointer

            val te = PointerByReference()
            tls = need(GIO_LIB, "g_tls_client_connection_new")
                .invoke(Pointer::class.java, arrayOf(conn, identity!!, te)) as? Pointer
            if (tls == null) {
                val e = takeError(te)
                return Diagnosis(
                    Reach.TLS_FAILED, host, port, "-", e?.domain ?: "-", e?.code ?: 0,
                    e?.message ?: "could not create a TLS client connection", tcpMs, diagnoseMs(t0),
                )
            }

            // Capture what was rejected, and HONOUR nothing: return 0, so the
            // handshake fails and we learn why.
            val seen = intArrayOf(-1)
            val cb = object : AcceptCertificateCb {
                override fun callback(instance: Pointer?, peerCert: Pointer?, errors: Int): Int {
                    // seen[0] stays -1 when the callback never ran, which the fault text below
                    // reports as "-".
                    seen[0] = errors
                    return 0
                }
            }
            liveCallbacks.add(cb)
            need(GOBJECT_LIB, "g_signal_connect_data").invoke(
                Long::class.java,
                arrayOf(tls, utf8("accept-certificate"), cb, Pointer.NULL, Pointer.NULL, 0),
            )

            val he = PointerByReference()
            val ok = need(GIO_LIB, "g_tls_connection_handshake")
                .invokeInt(arrayOf(tls, Pointer.NULL, he)) != 0
            liveCallbacks.remove(cb)
            val e = takeError(he)
            val fault = if (seen[0] < 0) "-" else certFault(seen[0])

            return when {
                ok -> Diagnosis(
                    Reach.OK, host, port, fault, "-", 0, "handshake completed",
                    tcpMs, diagnoseMs(t0),
                )
                // Only a TLS-domain error that follows a callback with nonzero flags counts as an
                // untrusted certificate; any other TLS error is a generic failure.
                e?.domain == "g-tls-error-quark" && seen[0] > 0 ->
                    Diagnosis(Reach.TLS_UNTRUSTED, host, port, fault, e.domain, e.code, e.message, tcpMs, diagnoseMs(t0))
                e?.domain == "g-tls-error-quark" ->
                    Diagnosis(Reach.TLS_FAILED, host, port, fault, e.domain, e.code, e.message, tcpMs, diagnoseMs(t0))
                else ->
                    Diagnosis(
                        Reach.TLS_FAILED, host, port, fault, e?.domain ?: "-", e?.code ?: 0,
                        e?.message ?: "handshake failed with no GError", tcpMs, diagnoseMs(t0),
                    )
            }
        } catch (t: Throwable) {
            // A failure of the harness itself must not read the same as
            // "unreachable".
            return Diagnosis(
                Reach.TLS_FAILED, host, port, "-", "harness", -1,
                "diagnose threw: $t", -1, diagnoseMs(t0),
            )
        } finally {
            // Close the TLS stream before dropping the last references.
            tls?.let {
                try {
                    fn(GIO_LIB, "g_io_stream_close")?.invoke(arrayOf(it, Pointer.NULL, Pointer.NULL))
                } catch (_: Throwable) {
                }
            }
            // References are dropped in reverse order of creation, and unref skips anything that
            // was never created.
            unref(tls)
            unref(identity)
            unref(conn)
            unref(client)
        }
    }

    /** GTlsConnection::accept-certificate(conn, peer_cert, errors) -> accepted. */
    interface AcceptCertificateCb : Callback {
        fun callback(instance: Pointer?, peerCert: Pointer?, errors: Int): Int
    }

    private fun unref(p: Pointer?) {
        if (p != null) fn(GOBJECT_LIB, "g_object_unref")?.invoke(arrayOf(p))
    }

    /** The certificate flags of the last rejection seen by an attached source. */
    @Volatile private var lastRejection: String? = null

    /** The last certificate rejection recorded in this process, or null. */
    @JvmStatic
    fun lastCertificateRejection(): String? = lastRejection

    /** Reset between attempts so a reading belongs to the stream that was just tried. */
    @JvmStatic
    fun clearCertificateRejection() {
        lastRejection = null
    }

    // Keeps the callbacks reachable: a Callback whose native thunk is collected
    // must not be called by a later signal.
    private val liveCallbacks = Collections.synchronizedList(ArrayList<Any>())

    /**
     * Connect to `GstElement::accept-certificate` and remember which certificate
     * flags the element objected to.
     *
     * The callback returns 0 and only records the GTlsCertificateFlags. It does NOT
     * override the certificate.
     */
    @JvmStatic
    fun attachCertificateDiagnostics(source: Element): Boolean {
        return try {
            val cb = object : AcceptCertificateCb {
                override fun callback(instance: Pointer?, peerCert: Pointer?, errors: Int): Int {
                    // All attached elements share this field; the last rejection recorded wins.
                    lastRejection = certFault(errors)
                    return 0
                }
            }
            // Each callback stays in this list for the life of the process, so its native thunk
            // outlives every signal it may receive.
            liveCallbacks.add(cb)
            source.connect("accept-certificate", AcceptCertificateCb::class.java, cb, cb as Callback)
            // false means the signal could not be connected, and nothing will be recorded for this
            // element.
            true
        } catch (_: Throwable) {
            false
        }
    }

    enum class Reach { OK, DNS_FAILED, UNREACHABLE, TLS_UNTRUSTED, TLS_FAILED, NO_TLS_BACKEND }

    data class Diagnosis(
        val reach: Reach,
        val host: String,
        val port: Int,
        val certificateFault: String,
        val errorDomain: String,
        val errorCode: Int,
        val message: String,
        val tcpMs: Long,
        val elapsedMs: Long,
    ) {
        fun line() =
            "GstTlsDiag|reach=$reach|$host:$port|cert=$certificateFault|" +
                "err=$errorDomain/$errorCode|tcpMs=$tcpMs|ms=$elapsedMs|msg=$message"
    }

    /**
     * Integer division truncates, so 2,999,999 ns reads as 2 ms.
     */
    private fun installMs(t0: Long) = (System.nanoTime() - t0) / 1_000_000

    private fun diagnoseMs(t0: Long) = (System.nanoTime() - t0) / 1_000_000
}
