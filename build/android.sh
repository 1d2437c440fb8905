#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml): stages the sources that are in the build, puts the AARs' classes on
# the class path, and has Debian's aapt make R and the resource APK that Robolectric loads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

# 1. Sources: src/main/java and stubs/, less the files in build/not-yet.txt (javac gets no path back to those).
staged="$target/staged-src"
rm -rf "$staged"
mkdir -p "$staged"
cp -al "$base/src/main/java/." "$staged/"
if [ -d "$base/stubs" ]; then cp -al "$base/stubs/." "$staged/"; fi
{ grep -v '^\s*\(#\|$\)' "$base/build/not-yet.txt" || true; } | while read -r f; do
    f="${f#src/main/java/}"
    rm -f "$staged/${f#stubs/}"
done

# 2. The AARs (copied by Maven to target/aars/<kind>): unpacked, their classes into target/classes (compile-time
# ones) or target/test-classes (test-time ones).
mkdir -p "$target/classes" "$target/test-classes"
for kind in main test; do
    out="$target/classes"; [ "$kind" = test ] && out="$target/test-classes"
    for aar in "$target"/aars/$kind/*.aar; do
        [ -f "$aar" ] || continue
        dir="${aar%.aar}"
        [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    done
    for jar in "$target"/aars/$kind/*/classes.jar "$target"/aars/$kind/*/libs/*.jar; do
        # exit code 11: nothing but META-INF in it (support-v4 is only a bundle of other AARs)
        if [ -f "$jar" ]; then unzip -qqo "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]; fi
    done
done

# 3. Resources: the app's res/ over the AARs' res/, R for the app and for each package whose R the code reads.
gen="$target/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen"
args=()
packages=(com.elleno.push com.elleno.charles com.zhihu.matisse com.chad.library)
for dir in "$target"/aars/main/*/; do
    if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
    "${assets[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$framework" -F "$target/resources.ap_"
# aapt writes a Manifest class for the declared permissions: the project has its own.
rm -f "$gen/com/elleno/onetalk/app/Manifest.java"

# 4. Where Robolectric finds them.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.elleno.onetalk.app
PROPS
