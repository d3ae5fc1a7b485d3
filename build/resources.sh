#!/usr/bin/env bash
# Build step (generate-sources): puts the support library's classes on the class path and makes R.
# The AARs that Maven copied to target/aar hold classes.jar and res/; aapt merges all res into R.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
pkgs=(); res=()
for f in $T/aar/com.android.support.*.aar $T/aar/android.arch.*.aar; do
  d=$T/aar-x/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$OLDPWD/$f")
  (cd $T/classes && jar xf "$OLDPWD/$d/classes.jar")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
done
for f in $T/aar/*.jar; do (cd $T/classes && jar xf "$OLDPWD/$f"); done
rm -rf $T/classes/META-INF
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" $( [ -d src/main/assets ] && echo -A src/main/assets ) -0 "" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
P=$PWD
printf 'android_merged_manifest=%s\nandroid_merged_resources=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n' \
  "$P/src/main/AndroidManifest.xml" "$P/src/main/res" "$P/src/main/assets" "$P/$T/app.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
(cd $T/aar && jar xf androidx.test.monitor-*.aar classes.jar && mv classes.jar ../monitor-classes.jar)
