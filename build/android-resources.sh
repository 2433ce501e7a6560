#!/usr/bin/env bash
# Build step, run by Maven in generate-sources (pom.xml): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes where the compilers and
# surefire see them, and compiles src/main/res with the AARs' resources through Debian's aapt into
# target/resources.ap_, the resource table that Robolectric loads. It writes R.java for the
# libraries whose classes read their own R; the app's R.java is the committed one, its ids pinned by
# src/main/res/values/public.xml.
# Usage: build/android-resources.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res=$1
out=target
unpacked=$out/aar/unpacked
gen=$out/generated-sources/aapt
extra_ids=$out/aapt-ids
rm -rf "$unpacked" "$gen" "$extra_ids"
mkdir -p "$unpacked" "$gen" "$extra_ids/values" "$out/classes" "$out/test-classes"

# The library packages whose classes use their own R class.
r_packages=(
    androidx.appcompat androidx.appcompat.resources androidx.cardview
    androidx.constraintlayout.widget androidx.coordinatorlayout androidx.core androidx.fragment
    androidx.lifecycle.runtime androidx.lifecycle.viewmodel androidx.recyclerview
    androidx.savedstate androidx.startup androidx.transition androidx.viewpager2
    com.google.android.material
)

res_args=()
for aar in "$out"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    # AARs that only the tests use (Robolectric's) go to the test class path.
    classes=$out/test-classes
    [ -e "$out/aar/main/$name.aar" ] && classes=$out/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    [ "$classes" = "$out/classes" ] && [ -d "$dir/res" ] || continue
    # What aapt (Android 10) does not take in these AARs: <id name=.../> in values, and
    # android: attributes declared again with a format.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    res_args+=(-S "$dir/res")
    # Layouts that name @id/x before any @+id/x: every id of the library is declared below.
    if [ -f "$dir/R.txt" ]; then awk '$2 == "id" { print $3 }' "$dir/R.txt" >> "$extra_ids/names"; fi
done

{
    echo '<resources>'
    sort -u "$extra_ids/names" | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$extra_ids/values/ids.xml"
rm "$extra_ids/names"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -S "$extra_ids" \
    -I "$framework_res" \
    -J "$gen" \
    --extra-packages "$(IFS=:; echo "${r_packages[*]}")" \
    -F "$out/resources.ap_"
rm "$gen/com/gardefen/remotemic/R.java"
