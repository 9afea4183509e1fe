package com.calrolia.desktop.vlc

import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import java.io.File

/**
 * Loads libVLC through JNA ([LibVlc]) once per process and says whether it can run.
 *
 * A bundled copy is looked for first (system property `calrolia.vlc.dir`, then `vlc` in the packaged resources dir,
 * then `vlc` in the working directory); otherwise the system's libVLC is loaded (on Linux Debian's `libvlc.so.5`
 * from `libvlc5`, with its plugins from `vlc-plugin-base`). For a bundle on Linux or macOS, `VLC_PLUGIN_PATH` is
 * pointed at its `plugins` dir unless already set. The load is proven by creating and releasing one libVLC instance.
 */
object VlcRuntime {

    data class Report(
        val ok: Boolean,
        val version: String?,
        val libraryFrom: String?,
        val pluginDir: String?,
        /** Whether a hardware decoder can copy its frames back to memory for the vmem output. */
        val hardwareReadbackAvailable: Boolean,
        val detail: String,
    ) {
        fun line(): String =
            "VlcRuntime|ok=$ok|vlc=$version|lib=$libraryFrom|plugins=$pluginDir|hwReadback=$hardwareReadbackAvailable|detail=$detail"
    }

    /** The loaded library, or null before [start] or when loading failed. */
    @Volatile
    internal var lib: LibVlc? = null
        private set

    @Volatile
    private var started: Report? = null

    fun report(): Report? = started

    /** Loads and probes libVLC. Idempotent: the first report, failures included, is memoized. */
    @Synchronized
    fun start(): Report {
        started?.let { return it }
        val bundle = candidates().firstOrNull { bundledLibrary(it) != null }
        val pluginDir = bundle?.let { File(it, "plugins") }?.takeIf { it.isDirectory }
        if (pluginDir != null && !Platform.isWindows() && System.getenv("VLC_PLUGIN_PATH").isNullOrEmpty()) {
            setenv("VLC_PLUGIN_PATH", pluginDir.absolutePath)
        }
        val names = bundle?.let { listOf(bundledLibrary(it)!!.absolutePath) } ?: systemNames()
        var failure: Throwable? = null
        val loaded = names.firstNotNullOfOrNull { name ->
            runCatching { name to Native.load(name, LibVlc::class.java) }.onFailure { failure = it }.getOrNull()
        } ?: return finish(
            Report(false, null, null, null, false, "libVLC could not be loaded (tried ${names.joinToString(", ")}): $failure"),
            null,
        )
        val (name, library) = loaded
        // A library found by its bare name (through the system loader) has no known path.
        val libraryFile = runCatching { NativeLibrary.getInstance(name).file }.getOrNull()?.takeIf { it.isAbsolute }
        val plugins = System.getenv("VLC_PLUGIN_PATH")?.takeIf { it.isNotEmpty() }?.let(::File)
            ?: pluginDir
            ?: libraryFile?.parentFile?.let { File(it, "vlc/plugins") }?.takeIf { it.isDirectory }
            ?: libraryFile?.parentFile?.let { File(it, "plugins") }?.takeIf { it.isDirectory }
            ?: systemPluginDirs().firstOrNull { it.isDirectory }
        val version = runCatching { library.libvlc_get_version() }.getOrNull()
        val from = libraryFile?.path ?: name
        val readback = plugins?.let(::hardwareReadback) ?: false
        // One instance proves that the core and its plugins load, not only the library.
        val probe = runCatching { library.libvlc_new(PROBE_ARGS.size, PROBE_ARGS) }.getOrNull()
        if (probe == null) {
            val why = runCatching { library.libvlc_errmsg() }.getOrNull()
            return finish(
                Report(false, version, from, plugins?.absolutePath, readback,
                    "libvlc_new failed (is the plugin directory there?): $why"),
                library,
            )
        }
        runCatching { library.libvlc_release(probe) }
        return finish(Report(true, version, from, plugins?.absolutePath, readback, "libVLC ready"), library)
    }

    private fun finish(report: Report, library: LibVlc?): Report {
        lib = library
        started = report
        println(report.line())
        return report
    }

    private fun candidates(): List<File> = buildList {
        System.getProperty("calrolia.vlc.dir")?.let { add(File(it)) }
        System.getProperty("compose.application.resources.dir")?.let { add(File(it, "vlc")) }
        add(File(System.getProperty("user.dir") ?: ".", "vlc"))
    }

    /** The libVLC file in a bundle [dir], or null. */
    private fun bundledLibrary(dir: File): File? = when {
        Platform.isWindows() -> listOf("libvlc.dll")
        Platform.isMac() -> listOf("libvlc.dylib", "lib/libvlc.dylib")
        else -> listOf("libvlc.so.5", "libvlc.so", "lib/libvlc.so.5")
    }.map { File(dir, it) }.firstOrNull { it.isFile }

    /** The system library names to try, most specific first. */
    private fun systemNames(): List<String> = when {
        Platform.isWindows() -> listOf("libvlc")
        Platform.isLinux() -> listOf("libvlc.so.5", "vlc")
        else -> listOf("vlc")
    }

    /** Where a distribution keeps libVLC's plugins (Debian: `/usr/lib/<multiarch>/vlc/plugins`). */
    private fun systemPluginDirs(): List<File> = if (!Platform.isLinux()) emptyList() else
        File("/usr/lib").listFiles().orEmpty().map { File(it, "vlc/plugins") } +
            File("/usr/lib/vlc/plugins") + File("/usr/lib64/vlc/plugins")

    /** Whether [plugins] holds a hardware decoder that copies frames back (and, on Linux, a render node exists). */
    private fun hardwareReadback(plugins: File): Boolean {
        val codec = File(plugins, "codec")
        return when {
            Platform.isWindows() -> File(codec, "libd3d11va_plugin.dll").isFile || File(codec, "libdxva2_plugin.dll").isFile
            Platform.isMac() -> File(codec, "libvideotoolbox_plugin.dylib").isFile
            else -> File(codec, "libvaapi_drm_plugin.so").isFile &&
                File("/dev/dri").listFiles()?.any { it.name.startsWith("renderD") } == true
        }
    }

    private fun setenv(name: String, value: String) {
        runCatching {
            NativeLibrary.getInstance(Platform.C_LIBRARY_NAME).getFunction("setenv").invokeInt(arrayOf<Any>(name, value, 1))
        }.onFailure { println("VlcRuntime|setenv $name failed: $it") }
    }

    private val PROBE_ARGS = arrayOf("--intf=dummy", "--no-video-title-show")
}
