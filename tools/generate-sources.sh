#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the copied AARs (their classes into the class
# folders), makes R and the resource package that Robolectric reads with Debian's aapt, and the
# binder interface's Java with Debian's aidl.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

# unpack <folder of AARs> <class folder>: each AAR into target/aar/unpacked/<name>, its classes.jar
# into the class folder
unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        local dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        fi
    done
}

unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

resources=()
packages=()
for aar in "$target"/aar/main/*.aar; do
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p "$target/generated-sources/r"
extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" "${extra[@]}" \
    -A src/main/assets -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/ogpstracker.ap_"

mkdir -p "$target/generated-sources/aidl"
find src/main/aidl/ru -name '*.aidl' | while read -r file; do
    aidl --lang=java -I src/main/aidl -o "$target/generated-sources/aidl" "$file"
done
