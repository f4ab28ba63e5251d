#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs on the class path, makes R and
# the resources apk with Debian's aapt, and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-aar-classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # unpack archive $1, then its classes.jar into $2
    local dir="${1%.*}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
}
for f in "$t"/aar/*.aar "$t"/aar/*.apklib; do unpack "$f" "$t/classes"; done
for f in "$t"/test-aar/*.aar; do unpack "$f" "$t/test-aar-classes"; done

res=() packages=()
for dir in "$t"/aar/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ] || [ -d "$dir/src" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/dailydata.ap_" --extra-packages "$extra"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/dailydata.ap_
android_custom_package=com.valvotor.dailydata
PROPS
