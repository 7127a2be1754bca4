#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs that maven-dependency-plugin copied to aars/, puts their
# classes on the class paths and makes R and the resource table (resources.ap_) with Debian's aapt.
# Arguments: the project folder and Android's framework-res.apk.
set -e
project=$1
framework=$2
mkdir -p aar classes test-classes/com/android/tools generated-sources/aapt tmp
res=()
packages=()
for scope in main test; do
  classes=classes
  [ $scope = test ] && classes=test-classes
  for f in aars/$scope/*.aar; do
    d=aar/$(basename "$f" .aar)
    rm -rf "$d"
    unzip -qo "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $classes -x 'META-INF/*'
    done
    [ $scope = main ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  done
done
aapt package -f -m --auto-add-overlay -M "$project/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$project/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J generated-sources/aapt -F resources.ap_
# Robolectric reads the resource table and the manifest (for its receivers) from here.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
  "$project/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
