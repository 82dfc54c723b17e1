#!/bin/sh
# Run by exec-maven-plugin (generate-sources) from ${basedir} with the flavour as $1, after
# dependency:copy-dependencies put every AAR into target/aar/<scope>/. Unpacks classes.jar + libs/*.jar
# into target/classes (test-scope AARs into target/test-classes), runs aapt v1 over app res + every AAR
# res, writes R, BuildConfig and the stubs' AIDL interfaces into target/r-src (compiled with the app),
# and writes Robolectric's com/android/tools/test_config.properties.
set -e
T=$PWD/target; X=$T/aar-x
rm -rf "$X" "$T/r-src"; mkdir -p "$X" "$T/r-src/com/lanrador/tallyho" "$T/classes" "$T/test-classes/com/android/tools"
RES=""; PKGS=""
for a in $(find "$T/aar" -name '*.aar' | sort); do
  d=$X/$(basename "$a" .aar); mkdir -p "$d"
  unzip -qo "$a" -d "$d" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true
  case "$a" in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
  if [ -d "$d/res" ]; then  # aapt v1 does not know aapt2's <id name=".."/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
    RES="$RES -S $d/res"
  fi
  PKGS="$PKGS $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
PKGS=$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res $RES -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$PKGS" -J "$T/r-src" -F "$T/resources.ap_"
aidl --lang=java -Istubs -o"$T/r-src" $(find stubs -name '*.aidl')
cat > "$T/r-src/com/lanrador/tallyho/BuildConfig.java" <<J
package com.lanrador.tallyho;

public final class BuildConfig {
    public static final String FLAVOR = "$1";
}
J
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lanrador.tallyho
P
