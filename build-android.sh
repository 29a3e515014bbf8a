#!/bin/bash
# Does the Android build steps that Maven has no plugin for here (no Android SDK, no Gradle):
# unpacks the AARs' classes onto the class paths, links the app's resources with the AARs' ones
# through Debian's aapt, compiles the generated R classes and writes the test_config.properties
# that Robolectric reads. Called by pom.xml with the compile AARs, the test AARs and framework-res.
set -euo pipefail
cd "$(dirname "$0")"
compile_aars=$1 test_aars=$2 framework=$3

rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r

unpack() { # aar, class output folder: unpacks classes.jar and libs/*.jar there
  local dir=target/aar/$(basename "$1" .aar)
  if [[ ! -d $dir ]]; then
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -f $jar ]] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
  fi
  echo "$dir"
}

res_args=() packages=()
IFS=: read -ra aars <<<"$compile_aars"
for aar in "${aars[@]}"; do
  dir=$(unpack "$aar" target/classes)
  if [[ -d $dir/res ]]; then res_args+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.cardview.R is first-commit code under src/main/java
  if [[ -d $dir/res && $package != androidx.cardview ]]; then packages+=("$package"); fi
done
IFS=: read -ra aars <<<"$test_aars"
for aar in "${aars[@]}"; do unpack "$aar" target/test-classes >/dev/null; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -A src/main/assets -I "$framework" \
  -J target/generated-sources/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/generated-sources/r -name R.java)

mkdir -p target/test-classes/com/android/tools
cat >target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.mitafen.pttvieweronwear
EOF
