package com.calrolia.desktop.audio

import com.sun.jna.Memory
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import org.freedesktop.gstreamer.Gst
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Points in-process GStreamer at the curated bundle and nothing else.
 *
 * Before `Gst.init` runs, the bundle's `bin` dir is registered as the JNA search path for
 * `glib-2.0-0` / `gstreamer-1.0-0` and set as `jna.library.path`, the bundle and JVM `bin`
 * dirs are put first on `PATH`, and the plugin, GIO module and registry environment
 * variables are pinned to the bundle and the profile. After init, the JVM runtime's
 * default [KeyStore] anchors are exported as PEM and handed to [GstTlsTrust.install].
 */
object GstRuntime {

    enum class Outcome { READY, NO_BUNDLE, INIT_FAILED, NO_TLS }

    data class Report(
        val outcome: Outcome,
        val bundleDir: String?,
        val gstVersion: String?,
        val tls: GstTlsTrust.Report?,
        val msvcRuntimeFrom: String?,
        val detail: String,
    ) {
        val ok: Boolean get() = outcome == Outcome.READY
        fun line(): String {
            val t = tls?.let { "  ||  ${it.line()}" } ?: ""
            return "GstRuntime|outcome=$outcome|gst=$gstVersion|bundle=$bundleDir|msvc=$msvcRuntimeFrom|detail=$detail$t"
        }
    }

    @Volatile
    private var started: Report? = null

    fun report(): Report? = started

    /**
     * Resolve the curated bundle and bring GStreamer up. Idempotent: the first result is
     * memoized and returned to later callers; the method is synchronized so only one
     * start ever runs.
     */
    @Synchronized
    fun start(profileDir: File): Report {
        // Every outcome is memoized, failures included, so once NO_BUNDLE or INIT_FAILED is
        // recorded, later calls return it and never retry.
        started?.let { return it }

        // candidates() is re-evaluated here, so the message reflects the properties at this
        // moment.
        val bundle = locateBundle() ?: return finish(
            Report(Outcome.NO_BUNDLE, null, null, null, null,
                "no curated GStreamer bundle found: tried ${candidates().joinToString(", ")}"),
        )
        val bin = File(bundle, "bin")
        val plugins = File(bundle, "lib/gstreamer-1.0")
        val gioModules = File(bundle, "lib/gio/modules")

        // 1. JNA library path for the bindings
        System.setProperty("jna.library.path", bin.absolutePath)
        // 2. pin the glib and GStreamer core libraries to the bundle
        NativeLibrary.addSearchPath("glib-2.0-0", bin.absolutePath)
        NativeLibrary.addSearchPath("gstreamer-1.0-0", bin.absolutePath)
        // 3. bundle and JVM bin dirs first on PATH for everything else the loader resolves;
        //    record where the MSVC runtime DLLs are found (checked on disk, not via PATH)
        val javaBin = File(System.getProperty("java.home"), "bin")
        prependToPath(bin.absolutePath, javaBin.absolutePath)
        // Reports the dir holding the first DLL in MSVC_RUNTIME order found in either place,
        // preferring the bundle's bin. It is null when none exist.
        val msvcFrom = MSVC_RUNTIME.firstNotNullOfOrNull { dll ->
            listOf(bin, javaBin).firstOrNull { File(it, dll).isFile }?.absolutePath
        }

        // 4. plugin scan limited to the bundle's plugin dir, legacy plugin paths cleared
        setenv("GST_PLUGIN_SYSTEM_PATH_1_0", plugins.absolutePath)
        // Set to an empty string rather than removed, so the variable still exists but lists no
        // dirs.
        setenv("GST_PLUGIN_PATH_1_0", "")
        setenv("GST_PLUGIN_PATH", "")
        // GIO modules from the bundle
        setenv("GIO_MODULE_DIR", gioModules.absolutePath)
        // 5. registry file inside the profile
        setenv("GST_REGISTRY_1_0", File(profileDir, "gst-registry.bin").absolutePath)

        val version = try {
            // Runs only after every environment variable is set, since they must be in place
            // before init. Catching Throwable also turns native link errors into INIT_FAILED.
            Gst.init("calrolia", *emptyArray<String>())
            Gst.getVersionString()
        } catch (t: Throwable) {
            return finish(
                Report(Outcome.INIT_FAILED, bundle.absolutePath, null, null, msvcFrom,
                    "Gst.init refused the bundle: $t"),
            )
        }

        // TLS trust from the JVM's own runtime defaults; a failed export counts as zero
        val workDir = File(profileDir, "gst-tls")
        val anchors = File(workDir, "jdk-cacerts.pem")
        // The trust install still runs when nothing was exported. A failed export reports 0
        // anchors, and the file may be absent or left from an earlier run.
        val exported = runCatching { exportJdkTrustAnchors(anchors) }.getOrDefault(0)
        val tls = GstTlsTrust.install(anchors, workDir)
        if (!tls.ok) {
            return finish(
                Report(Outcome.NO_TLS, bundle.absolutePath, version, tls, msvcFrom,
                    "TLS anchors not installed (exported $exported from the runtime's cacerts)"),
            )
        }
        return finish(
            Report(Outcome.READY, bundle.absolutePath, version, tls, msvcFrom,
                "curated bundle live, $exported runtime anchors + the Windows root store"),
        )
    }

    private fun finish(r: Report): Report {
        started = r
        println(r.line())
        return r
    }

    // -------------------------------------------------------------------------------------
    // discovery — the explicit property first, then the packaged resources dir, then
    // paths relative to the working directory
    // -------------------------------------------------------------------------------------

    private fun candidates(): List<File> = buildList {
        System.getProperty("calrolia.gstreamer.dir")?.let { add(File(it)) }
        System.getProperty("compose.application.resources.dir")?.let { add(File(it, "gstreamer")) }
        val cwd = File(System.getProperty("user.dir") ?: ".")
        add(File(cwd, "desktop/gstreamer"))
        add(File(cwd, "android/desktop/gstreamer"))
        add(File(cwd, "gstreamer"))
    }

    /**
     * The first candidate with both the core DLL and the playback plugin wins, in the order
     * candidates() returns.
     */
    private fun locateBundle(): File? = candidates().firstOrNull { dir ->
        // a usable bundle has the core DLL plus the playback plugin
        File(dir, "bin/gstreamer-1.0-0.dll").isFile &&
            File(dir, "lib/gstreamer-1.0/gstplayback.dll").isFile
    }

    // -------------------------------------------------------------------------------------
    // plumbing
    // -------------------------------------------------------------------------------------

    private fun setenv(name: String, value: String) {
        // set through glib's g_setenv so glib's own view of the environment sees the change
        runCatching {
            // The JNA search path for glib must be registered before the first setenv call, or
            // this lookup could bind a glib outside the bundle.
            val lib = NativeLibrary.getInstance("glib-2.0-0")
            val f = lib.getFunction("g_setenv")
            f.invokeInt(arrayOf(utf8(name), utf8(value), 1))
        }.onFailure { println("GstRuntime|setenv $name failed: $it") }
    }

    private fun prependToPath(vararg dirs: String) {
        val current = System.getenv("PATH").orEmpty()
        val wanted = dirs.filter { it.isNotBlank() }
        // leave PATH untouched when every wanted dir is already on it
        val already = current.split(';').map { it.trim().trimEnd('\\') }.toSet()
        val missing = wanted.filter { it.trimEnd('\\') !in already }
        if (missing.isEmpty()) return
        // Missing dirs go first in the given order, ahead of the whole old PATH. Missing [A, B]
        // with PATH "X;Y" gives "A;B;X;Y", and an empty PATH gives "A;B;".
        setenv("PATH", (missing + current).joinToString(";"))
    }

    /** null-terminated UTF-8 Memory block for glib calls */
    private fun utf8(s: String): Memory =
        Memory((s.toByteArray(Charsets.UTF_8).size + 1).toLong()).also {
            val b = s.toByteArray(Charsets.UTF_8)
            it.write(0, b, 0, b.size)
            it.setByte(b.size.toLong(), 0)
        }

    @Suppress("UNUSED_PARAMETER")
    private fun unused(p: Pointer) = p

    /**
     * Export the JVM runtime's trust anchors (`cacerts`, else `jssecacerts`) as PEM.
     * Returns the number of certificates written, or 0 when neither keystore file exists.
     */
    private fun exportJdkTrustAnchors(out: File): Int {
        val ks = KeyStore.getInstance(KeyStore.getDefaultType())
        val cacerts = listOf(
            File(System.getProperty("java.home"), "lib/security/cacerts"),
            File(System.getProperty("java.home"), "lib/security/jssecacerts"),
        ).firstOrNull { it.isFile } ?: return 0
        // "changeit" is the JDK's default keystore password, and the file is only read.
        cacerts.inputStream().use { ks.load(it, "changeit".toCharArray()) }
        // Wraps base64 at 64 chars per line with bare LF, the PEM line length.
        val encoder = Base64.getMimeEncoder(64, "\n".toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        var n = 0
        Collections.list(ks.aliases()).forEach { alias ->
            val cert = runCatching { ks.getCertificate(alias) as? X509Certificate }.getOrNull()
                ?: return@forEach
            sb.append("-----BEGIN CERTIFICATE-----\n")
                .append(encoder.encodeToString(cert.encoded))
                .append("\n-----END CERTIFICATE-----\n")
            n++
        }
        out.parentFile?.mkdirs()
        out.writeText(sb.toString(), Charsets.US_ASCII)
        return n
    }

    /** The MSVC runtime DLLs looked for in the bundle and JVM `bin` dirs. */
    val MSVC_RUNTIME = listOf("msvcp140.dll", "vcruntime140.dll", "vcruntime140_1.dll")

    /**
     * Kept apart from started so only one shutdown caller can claim deinit, however many call it.
     */
    private val deinitClaimed = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Call once at process shutdown: deinitializes GStreamer if [start] initialized it.
     */
    fun shutdown() {
        shutdownWith(started?.outcome, deinitClaimed) { Gst.deinit() }
    }

    /**
     * Runs [deinit] only when [deinitOwed] says init succeeded, and only for the first
     * caller that claims [claim]; a throwing deinit is logged.
     */
    internal fun shutdownWith(outcome: Outcome?, claim: AtomicBoolean, deinit: () -> Unit) {
        if (!deinitOwed(outcome)) return
        // only one caller ever deinitializes
        if (!claim.compareAndSet(false, true)) return
        runCatching { deinit() }
            .onFailure { println("GstRuntime|shutdown|Gst.deinit threw: $it") }
    }

    /** Whether a successful `Gst.init` owes the process exit a single `Gst.deinit()`. */
    internal fun deinitOwed(outcome: Outcome?): Boolean = when (outcome) {
        null, Outcome.NO_BUNDLE, Outcome.INIT_FAILED -> false
        // NO_TLS is only reached after Gst.init succeeded, so it still owes a deinit.
        Outcome.READY, Outcome.NO_TLS -> true   // Gst.init ran → deinit owed
    }
}
