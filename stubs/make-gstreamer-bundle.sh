#!/usr/bin/env bash
# Stands in for the curated GStreamer bundle the desktop app ships (audio/GstRuntime.kt looks for DIR/bin with the
# core library and DIR/lib/gstreamer-1.0 with the playback plugin, DIR/lib/gio/modules for the TLS backend). Lays it
# out as symlinks to Debian's installed GStreamer (libgstreamer1.0-0, gstreamer1.0-plugins-base, -good, -libav for
# the AAC audiobook; glib-networking for TLS) so the code's own loader runs unchanged; start the app with
# -Dcalrolia.gstreamer.dir=DIR. The loader checks the Windows names bin/gstreamer-1.0-0.dll and
# lib/gstreamer-1.0/gstplayback.dll: those two are links to the Linux libraries too. Usage: stubs/make-gstreamer-bundle.sh DIR
set -euo pipefail
shopt -s nullglob
out=${1:?usage: $0 DIR}
arch=$(dpkg-architecture -qDEB_HOST_MULTIARCH 2>/dev/null || gcc -print-multiarch)
sys=/usr/lib/$arch
[ -f "$sys/libgstreamer-1.0.so.0" ] && [ -f "$sys/gstreamer-1.0/libgstplayback.so" ] ||
  { echo "no Debian GStreamer under $sys: apt-get install libgstreamer1.0-0 gstreamer1.0-plugins-base gstreamer1.0-plugins-good" >&2; exit 1; }
mkdir -p "$out"
out=$(cd "$out" && pwd)
rm -rf "$out/bin" "$out/lib"
mkdir -p "$out/bin" "$out/lib/gstreamer-1.0" "$out/lib/gio/modules"

# core libraries under the names JNA asks for: lib<name>.so (gst1-java-core) and lib<name>-0.so (GstRuntime, GstTlsTrust)
for so in "$sys"/libg{lib,object,io,module,thread}-2.0.so.0 "$sys"/libgst*-1.0.so.0; do
  name=$(basename "$so" .so.0)
  ln -s "$so" "$out/bin/$name.so"
  ln -s "$so" "$out/bin/$name-0.so"
done
ln -s "$sys/libgstreamer-1.0.so.0" "$out/bin/gstreamer-1.0-0.dll"

# plugins and GIO modules (the TLS backend)
for so in "$sys"/gstreamer-1.0/*.so; do ln -s "$so" "$out/lib/gstreamer-1.0/"; done
ln -s "$sys/gstreamer-1.0/libgstplayback.so" "$out/lib/gstreamer-1.0/gstplayback.dll"
for so in "$sys"/gio/modules/*.so; do ln -s "$so" "$out/lib/gio/modules/"; done
echo "GStreamer bundle from $sys in $out ($(ls "$out/lib/gstreamer-1.0" | wc -l) plugins)"
