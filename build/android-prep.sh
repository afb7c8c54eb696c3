#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AndroidX AARs that dependency:copy-dependencies left in
# target/aars-main and target/aars-test, merges their classes into target/classes (test AARs into
# target/test-classes), and runs Debian's aapt over the app's and the libraries' resources. It writes R.java
# for the app and each library package, and target/resources.ap_, the resource package Robolectric reads.
set -euo pipefail
framework="$1"
# unzip where the machine has it, else Python's zipfile (python3 is there for the CI's limits check).
if command -v unzip >/dev/null; then unz() { unzip -qo "$1" -d "$2"; }; else unz() { python3 -m zipfile -e "$1" "$2"; }; fi
t=target
rm -rf "$t/aar" "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-res" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
packages=()
res_args=()
for scope in main test; do
  for f in "$t/aars-$scope"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    [ "$scope" = test ] && [ -e "$t/aars-main/$n.aar" ] && continue
    d="$t/aar/$n"
    unz "$f" "$d"
    out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
    [ -f "$d/classes.jar" ] && unz "$d/classes.jar" "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$out"; done
    # Library resources: only main AARs that declare any.
    [ "$scope" = main ] && [ -d "$d/res" ] && [ -s "$d/R.txt" ] || continue
    r="$t/aar-res/$n"
    cp -r "$d/res" "$r"
    # Debian's aapt (API 29) refuses these: rewrite the id shorthand, drop lStar, leave out dynamic colours.
    find "$r" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    case "$n" in material3-android*) rm -rf "$r/values-v31" "$r/values-v34" ;; esac
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    res_args+=(-S "$r")
  done
done
# The manifest the tests read, and the resource package is built from: the app's, merged with ui-test-manifest's
# activity as Gradle's test manifest merge does, so that createComposeRule() finds androidx.activity.ComponentActivity.
mkdir -p "$t/test-manifest"
tm=$(ls "$t"/aar/ui-test-manifest-*/AndroidManifest.xml 2>/dev/null | head -1)
if [ -n "$tm" ]; then
  sed -n '/<application>/,/<\/application>/p' "$tm" | sed '1d;$d' > "$t/test-manifest/activities.xml"
  sed "/<\/application>/e cat $t/test-manifest/activities.xml" src/main/AndroidManifest.xml > "$t/test-manifest/AndroidManifest.xml"
else
  cp src/main/AndroidManifest.xml "$t/test-manifest/AndroidManifest.xml"
fi
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M "$t/test-manifest/AndroidManifest.xml" -I "$framework" \
  -S src/main/res "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
