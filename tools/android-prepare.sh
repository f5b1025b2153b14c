#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): turns the AARs that the dependency plugin copied
# into target/aar into what a plain JVM build needs. Each AAR is unpacked once; its classes go on the
# main class path (target/classes) or, for the test libraries, the test one. Debian's aapt then links
# the app's resources with the libraries' into target/resources.ap_ and writes the libraries' R classes.
# The app keeps its own R.java (ids pinned by res/values/public.xml). Robolectric finds the resources
# and the manifest through test_config.properties.
set -euo pipefail
base=$1
t=$base/target
x=$t/aar-x
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$x/.done" ] || [ "$base/pom.xml" -nt "$x/.done" ]; then
  rm -rf "$x"; mkdir -p "$x" "$t/classes" "$t/test-classes"
  for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    d=$x/$name
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    case $name in
      androidx.test*|*ui-test*) out=$t/test-classes ;;
      *) out=$t/classes ;;
    esac
    if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d "$out"; fi
    # aapt v1 rejects the <id name="…"/> shorthand and the android:lStar attribute, which it does not know.
    if [ -d "$d/res" ]; then
      { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | while read -r f; do
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g; s#android:lStar#lStar#g' "$f"
      done
    fi
  done
  touch "$x/.done"
fi

res=()
pkgs=()
for d in "$x"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done

gen=$t/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J "$gen" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$gen/com/example/smsreply/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.example.smsreply
PROPS
