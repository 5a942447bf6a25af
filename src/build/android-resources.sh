#!/usr/bin/env bash
# Run by pom.xml in target/ with the framework-res.apk to link against. Unpacks each AAR that
# maven-dependency-plugin copied to aars/ (main ones onto classes/, test ones onto test-classes/),
# then has Debian's aapt compile the app's and the libraries' resources into resources.ap_, which
# Robolectric reads, and write the libraries' R classes. The app keeps its own
# src/main/java/com/talvalor/R.java, whose ids res/values/public.xml pins.
set -eu
framework_res=$1
target=$(pwd)
base=$(dirname "$target")
rm -rf aar generated-sources/r
mkdir -p aar generated-sources/r classes test-classes/com/android/tools
packages=()
res=()
for f in aars/main/*.aar aars/test/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=classes
  [[ $f == aars/test/* ]] && out=test-classes
  # META-INF/*.kotlin_module stays: Kotlin needs it for extension functions such as toUri.
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x META-INF/MANIFEST.MF
  # aapt1 does not know aapt2's short form <id name="x"/>.
  [ -d "$d/res/values" ] && sed -i 's#<id name=#<item type="id" name=#g' "$d"/res/values/*.xml
  if [[ $f == aars/main/* ]] && [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I "$framework_res" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J generated-sources/r -F resources.ap_
rm generated-sources/r/com/talvalor/R.java
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.talvalor
PROPS
