#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aars into classes on the class path,
# packs the ffmpeg that stands in for the phone's build as the asset "ffmpeg", and has Debian's aapt
# make R (for the app and for the support library's packages) and the resource APK Robolectric reads.
# Arguments: the ffmpeg binary to pack, the framework-res.apk to compile against.
set -euo pipefail
ffmpeg_binary=$1
framework=$2
target=target
mkdir -p "$target/classes" "$target/assets" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_dirs=()
for aar in "$target"/aars/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
done

cp "$ffmpeg_binary" "$target/assets/ffmpeg"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -A "$target/assets" -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=src/main/AndroidManifest.xml
android_custom_package=com.fenteno.anyac
PROPS
