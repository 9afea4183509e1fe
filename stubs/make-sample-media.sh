#!/usr/bin/env bash
# Generates the sample media the Jellyfin stand-in (stubs/hosts/jellyfin) serves: two short films with an SRT
# subtitle and chapters, a series with two episodes, an album with two tracks, an audiobook, a comic (.cbz) and
# photos, each a few seconds or pixels big. Needs Debian's ffmpeg and zip. Usage: stubs/make-sample-media.sh DIR
set -euo pipefail
out=${1:?usage: $0 DIR}
mkdir -p "$out"
out=$(cd "$out" && pwd)
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
ff() { ffmpeg -nostdin -hide_banner -loglevel error -y "$@"; }
pic() { ff -f lavfi -i "$1" -frames:v 1 "$2"; }   # one frame of a lavfi source as a picture

# video FILE SECONDS PATTERN TITLE GENRE: H.264/AAC mp4 with chapters Intro/Main/Credits and FILE's .en.srt beside it
video() {
  local file=$1 s=$2 third=$(( $2 * 1000 / 3 ))
  mkdir -p "$(dirname "$file")"
  cat > "$tmp/meta.txt" <<EOF
;FFMETADATA1
title=$4
genre=$5
[CHAPTER]
TIMEBASE=1/1000
START=0
END=$third
title=Intro
[CHAPTER]
TIMEBASE=1/1000
START=$third
END=$(( third * 2 ))
title=Main
[CHAPTER]
TIMEBASE=1/1000
START=$(( third * 2 ))
END=$(( s * 1000 ))
title=Credits
EOF
  ff -f lavfi -i "$3=size=320x180:rate=24:duration=$s" -f lavfi -i "sine=frequency=440:duration=$s" -i "$tmp/meta.txt" \
    -map 0:v -map 1:a -map_metadata 2 -map_chapters 2 -c:v libx264 -preset ultrafast -pix_fmt yuv420p \
    -c:a aac -b:a 64k -metadata:s:a:0 language=eng -movflags +faststart "$file"
  cat > "${file%.*}.en.srt" <<EOF
1
00:00:00,500 --> 00:00:01,500
$4

2
00:00:01,800 --> 00:00:0$(( s - 1 )),000
A sample line of dialogue.
EOF
}

# audio FILE SECONDS FREQUENCY TAGS...: an mp3 (or m4b) with the given -metadata tags
audio() {
  local file=$1 s=$2 f=$3; shift 3
  local tags=(); for t in "$@"; do tags+=(-metadata "$t"); done
  mkdir -p "$(dirname "$file")"
  ff -f lavfi -i "sine=frequency=$f:duration=$s" "${tags[@]}" "$file"
}

video "$out/Movies/Test Pattern (2021)/Test Pattern (2021).mp4" 6 testsrc "Test Pattern" Documentary
pic "testsrc2=size=300x450" "$out/Movies/Test Pattern (2021)/poster.jpg"
video "$out/Movies/Colour Bars (2020)/Colour Bars (2020).mp4" 4 smptebars "Colour Bars" Drama
pic "smptehdbars=size=300x450" "$out/Movies/Colour Bars (2020)/poster.jpg"

video "$out/Shows/Sample Show/Season 1/Sample Show S01E01.mp4" 4 testsrc2 "Pilot" Comedy
video "$out/Shows/Sample Show/Season 1/Sample Show S01E02.mp4" 4 rgbtestsrc "Second Episode" Comedy
pic "mandelbrot=size=300x450" "$out/Shows/Sample Show/poster.jpg"

album="$out/Music/Sample Artist/Sample Album"
audio "$album/01 - First Tone.mp3" 3 440 title="First Tone" artist="Sample Artist" album_artist="Sample Artist" \
  album="Sample Album" track=1/2 genre=Ambient
audio "$album/02 - Second Tone.mp3" 3 660 title="Second Tone" artist="Sample Artist" album_artist="Sample Artist" \
  album="Sample Album" track=2/2 genre=Ambient
pic "life=size=300x300:mold=10:ratio=0.5" "$album/cover.jpg"

cat > "$tmp/book.txt" <<EOF
;FFMETADATA1
title=The Sample Story
artist=A. Narrator
genre=Fiction
[CHAPTER]
TIMEBASE=1/1000
START=0
END=3000
title=Chapter 1
[CHAPTER]
TIMEBASE=1/1000
START=3000
END=6000
title=Chapter 2
EOF
mkdir -p "$out/Audiobooks/The Sample Story"
ff -f lavfi -i "sine=frequency=330:duration=6" -i "$tmp/book.txt" -map 0:a -map_metadata 1 -map_chapters 1 \
  -c:a aac -b:a 48k -f mp4 "$out/Audiobooks/The Sample Story/The Sample Story.m4b"
pic "cellauto=size=300x300" "$out/Audiobooks/The Sample Story/cover.jpg"

mkdir -p "$out/Comics" "$tmp/comic"
for i in 1 2 3; do pic "testsrc=size=400x600:n=$i" "$tmp/comic/page-0$i.jpg"; done
rm -f "$out/Comics/Sample Comic 001.cbz"
(cd "$tmp/comic" && zip -q -0 "$out/Comics/Sample Comic 001.cbz" page-01.jpg page-02.jpg page-03.jpg)

mkdir -p "$out/Photos/Holiday"
pic "testsrc2=size=640x480" "$out/Photos/Holiday/beach.jpg"
pic "mandelbrot=size=640x480" "$out/Photos/Holiday/sunset.jpg"
pic "smptebars=size=480x640" "$out/Photos/Holiday/tower.jpg"
echo "sample media in $out"
