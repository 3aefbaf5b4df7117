#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the fetched AARs, puts their classes beside the app's
# classes, links the app's and the libraries' resources with Debian's aapt into target/app.ap_, writes
# R.java for the app and every library package, and tells Robolectric where the binary resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; AAR=$T/aar; FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
# A fresh class folder each build: the app classes inline R ids, and Maven recompiles only changed sources.
rm -rf $T/classes $T/test-classes $T/generated-sources/r
mkdir -p $T/classes $T/generated-sources/r $T/classes/com/android/tools
res=(-S src/main/res); pkgs=()
for f in $AAR/*.aar; do
  name=$(basename "$f" .aar); name=${name%-*}; d=$AAR/$name
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  [ "$name" = monitor ] && continue
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $FRAMEWORK \
  -J $T/generated-sources/r -F $T/app.ap_ --extra-packages "$extra"
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.talvovan.app_288000054416
PROPS
