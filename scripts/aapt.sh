#!/bin/sh
# Build step (called by pom.xml at generate-sources): unpacks each AAR that Maven copied into
# $1/aars, puts its classes into $2 (target/classes), and runs Debian's aapt once over the app's
# res and every library's res, generating R for the app and for each library package. A class that
# a stand-in in stubs/android/java replaces is not unpacked over the stand-in.
# Usage: aapt.sh <build dir> <classes dir> <framework-res.apk>
set -e
T="$1"; CLASSES="$2"; FRAMEWORK="$3"
res=""; pkgs=""
stubbed=$(cd stubs/android/java && find . -name '*.java' | sed 's|^\./\(.*\)\.java$|\1.class \1$*.class|')
mkdir -p "$CLASSES" "$T/generated-sources/r"
for f in "$T"/aars/*.aar; do
  a="${f%.aar}"
  if [ ! -d "$a" ] || [ "$f" -nt "$a" ]; then rm -rf "$a"; unzip -qo "$f" -d "$a"; fi
  if [ -f "$a/classes.jar" ]; then (set -f; cd "$CLASSES" && unzip -qo "$a/classes.jar" -x 'META-INF/*' $stubbed); fi
  if [ -d "$a/res" ]; then res="$res -S $a/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -n 1)
  if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  -F "$T/feelink.ap_" --extra-packages "${pkgs#:}"
