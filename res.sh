#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path and links the app's resources with theirs through
# Debian's aapt. Writes target/resources.ap_, target/generated-sources/r (the libraries' R classes;
# the app's own R.java is committed) and the test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/unpacked" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # unpack <aar dir> <classes dir>: prints the res dirs and packages of AARs with resources
  for aar in "$1"/*.aar; do
    [[ -e $aar ]] || continue
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [[ -e $jar ]] && unzip -qo "$jar" -d "$2"
    done
    if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
      echo "$d/res $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
}

libs=$(unpack "$t/aar/main" "$t/classes")
unpack "$t/aar/test" "$t/test-classes" > /dev/null

args=() packages=()
while read -r res package; do
  # aapt 10 knows only aapt's older forms of these.
  find "$res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g' {} +
  find "$res" -path '*/values*/*.xml' -exec sed -i -E '/<attr .*name="android:/s/ format="[^"]*"//' {} +
  find "$res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  args+=(-S "$res")
  packages+=("$package")
done <<< "$libs"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
rm "$t/generated-sources/r/com/zalnovo/yunxi/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zalnovo.yunxi
EOF
