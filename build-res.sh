#!/usr/bin/env bash
# Does the Android Gradle plugin's part for Maven: unpacks the AARs that maven-dependency-plugin
# copied to target/aars, puts their classes in target/classes, compiles src/main/res with theirs
# through Debian's aapt into target/app.ap_ with an R class for each package, and tells Robolectric
# where the manifest and resources are (com/android/tools/test_config.properties).
set -euo pipefail
t=target; rm -rf $t/aar $t/r; mkdir -p $t/aar $t/r $t/classes/com/android/tools
res=(-S src/main/res); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  # aapt 1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
  [ -d "$d/res/values" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' "$d"/res/values/*.xml
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.synoria.android
PROPS
