#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes or target/test-classes, resources into
# target/aar-res), links all resources with Debian's aapt and writes Robolectric's config files.
# Run by Maven (antrun, initialize phase): tools/android-prepare.sh TARGET_DIR ANDROID_ALL_JAR
set -euo pipefail
target=$1
android_all=$2
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # aar dest
  local tmp
  tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" 2>/dev/null || true
  done
  rm -rf "$tmp"
}

mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res" "$target/generated-sources/aapt" "$target/tmp"
if [ ! -f "$target/aar-res/.done" ]; then
  packages=()
  res_args=()
  for aar in "$target"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" "$target/classes"
    dir="$target/aar-res/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither aapt2's <id name="x"/> shorthand nor android:lStar.
      (grep -rl --include='*.xml' -e '<id name=' -e 'android:lStar' "$dir/res" 2>/dev/null || true) | while read -r f; do
        sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
               -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$f"
      done
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
  for aar in "$target"/aars/test/*.aar; do
    [ -f "$aar" ] && unpack_classes "$aar" "$target/test-classes"
  done
  first=${packages[0]}
  extra=$(IFS=:; echo "${packages[*]:1}")
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" \
    -J "$target/generated-sources/aapt" --custom-package "$first" --extra-packages "$extra" \
    -F "$target/resources.ap_"
  touch "$target/aar-res/.done"
fi

# Room's processor runs over the data/local sources only (kapt beside the hand-kept database).
rm -rf "$target/kapt-in"; mkdir -p "$target/kapt-in"
cp src/main/java/com/elvania/iptv/data/local/*.kt "$target/kapt-in/"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.elvania.iptv
PROPS
printf 'org.robolectric\\:android-all\\:15-robolectric-14663667-2=%s\n' "$android_all" \
  > "$target/test-classes/robolectric-deps.properties"
