#!/bin/sh
# Builds the JNI libraries of the app into one folder: build.sh JAVA_HOME OUTDIR
set -e
JH="$1"; OUT="$2"; HERE=$(dirname "$0"); ROOT="$HERE/../../.."
mkdir -p "$OUT"
CC="gcc -shared -fPIC -O2 -I$JH/include -I$JH/include/linux -I$HERE"
for src in "$HERE"/*.c "$ROOT"/stubs/ilbc/*.c; do
  [ -f "$src" ] || continue
  name=$(basename "$src" .c)
  libs=""
  [ "$name" = speex ] && libs="-l:libspeex.so.1"
  $CC -o "$OUT/lib$name.so" "$src" $libs
done
