#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AndroidX/Material AARs onto the class path,
# links src/main/res with aapt2 into target/resources.ap_ and R.java, and writes the
# Robolectric test config. Called by maven-antrun-plugin in generate-sources.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=${2:-target}
PKG=com.velnefen.velnefen
mkdir -p $T/aar $T/flat $T/classes $T/test-classes $T/generated-sources/r

unpack() { # dir-of-aars classes-dir
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    if [ ! -e "$T/aar/$n/.done" ]; then
      rm -rf "$T/aar/$n"; mkdir -p "$T/aar/$n"
      unzip -q -o "$f" -d "$T/aar/$n"
      touch "$T/aar/$n/.done"
    fi
    if [ ! -e "$2/.aar-$n" ]; then
      for j in "$T/aar/$n/classes.jar" "$T/aar/$n"/libs/*.jar; do
        [ -e "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'
      done
      touch "$2/.aar-$n"
    fi
  done
}
unpack $T/aar-files $T/classes
unpack $T/aar-test-files $T/test-classes

APK=$T/resources.ap_
if [ -e $APK ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml build/aapt2-stable-ids.txt -newer $APK 2>/dev/null | head -1)" ]; then
  echo "resources up to date"
else
  flats=(); extra=()
  for d in $T/aar/*/; do
    n=$(basename "$d")
    case "$n" in monitor-*) continue;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      [ -e $T/flat/$n.zip ] || aapt2 compile --dir "$d/res" -o $T/flat/$n.zip
      flats+=(-R $T/flat/$n.zip)
    fi
    if [ -s "$d/R.txt" ]; then
      extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  rm -f $T/app-res.zip
  aapt2 compile --dir src/main/res -o $T/app-res.zip
  assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
  rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
  aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml -o $APK \
    --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${extra[*]}")" \
    --auto-add-overlay --stable-ids build/aapt2-stable-ids.txt \
    "${flats[@]}" -R $T/app-res.zip "${assets[@]}"
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$(cd "$(dirname $APK)" && pwd)/$(basename $APK)
android_custom_package=$PKG
PROPS
