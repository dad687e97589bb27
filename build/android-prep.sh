#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks each AAR's classes into target/classes and makes the R
# classes of the app and of every AAR with Debian's aapt (../shared/BUILD-NOTES.md).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; rm -rf $T/aar-res $T/gen; mkdir -p $T/classes $T/aar-res $T/gen $T/test-classes/com/android/tools
res=(); pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar-res/$(basename "$aar" .aar); mkdir -p "$d"
  unzip -qo "$aar" -d "$d" -x 'jni/*' 'assets/*' || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes || true; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 takes neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/"android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J $T/gen -F $T/resources.ap_
# core reads ColorStateListItem_android_lStar, which the dropped attribute would have made.
find $T/gen -name R.java -exec perl -pi -e 's/(public static final int ColorStateListItem_)lStar=(\d+);/$&\n$1android_lStar=$2;/' {} +
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dorletia.madaflix\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
