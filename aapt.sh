#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: unzips the AARs that Maven copied to
# target/aar-main and target/aar-test, puts their classes where javac and the tests find them,
# links the app's res/ and assets/ with Capacitor's and every AAR's into one resource APK with
# Debian's aapt, writes the libraries' R classes and tells Robolectric where the APK is.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main

for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for f in $t/aar-$kind/*.aar; do
    d=$t/aar/$kind/$(basename "$f" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  done
done

# aapt v1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31; the framework
# here is API 29).
find $t/aar/main -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/"android:lStar"/d' {} +

res=() packages=(com.getcapacitor.android)
for d in $t/aar/main/*; do
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p $t/generated-sources/r
# The app's R is the committed R.java, so aapt writes the main R under Capacitor's package.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res "${res[@]}" -A src/main/assets -A $cap/assets \
  -F $t/resources.apk -m -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"

# androidx.core's code still reads the styleable index of android:lStar: it gets that of lStar.
core=$t/generated-sources/r/androidx/core/R.java
grep -q ColorStateListItem_android_lStar $core || sed -i -E \
  's/^( *public static final int ColorStateListItem_)lStar( *= *[0-9]+;)/&\n\1android_lStar\2/' $core

mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$PWD/$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
