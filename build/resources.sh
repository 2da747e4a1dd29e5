#!/bin/bash
# Packages src/main/res with Debian's aapt (v1, API 29 framework) together with the res of every
# library AAR, and prepares what Robolectric reads. Run from the project root by Maven:
#   build/resources.sh <target dir> <folder with the copied AARs>
# Writes <target>/res.apk, the library R classes under <target>/generated-sources/aapt and
# <target>/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
target=$(mkdir -p "$1" && cd "$1" && pwd)
aars=$2
work=$target/aar-res
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen"

res=(-S src/main/res)
pkgs=()
for aar in "$aars"/*.aar; do
    d=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || [ $? = 11 ]
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    [ -d "$d/res" ] || continue
    # aapt v1 knows attributes up to API 29 only: drop the -vNN folders above it.
    for dir in "$d"/res/*-v[0-9]*; do
        if [ "${dir##*-v}" -gt 29 ]; then rm -r "$dir"; fi
    done
    # aapt2-only syntax: <id name="x"/> becomes <item type="id" name="x"/>.
    # android:lStar (API 31) is taken out of the styleables here and put back into the R classes below.
    for f in "$d"/res/values*/*.xml; do
        sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
            -e '/<attr name="android:lStar"\/>/d' "$f"
    done
    res+=(-S "$d/res")
done

assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --non-constant-id --extra-packages "$extra" -F "$target/res.apk"

# The project's own R.java files are compiled instead of aapt's.
rm -rf "$gen/ru/minevo"

# Put android:lStar (0x01010647) back into ColorStateListItem in id order: after the other
# android attributes, shifting the later indices (core's ColorStateListInflaterCompat reads it).
perl -0pi -e '
    s{(int\[\] ColorStateListItem = \{\s*)((?:0x0101\w{4},\s*)*)}{($h, $a) = ($1, $2); $k = () = $a =~ /0x/g; "$h${a}0x01010647, "}e or next;
    s{(ColorStateListItem_\w+ = )(\d+);}{$1 . ($2 >= $k ? $2 + 1 : $2) . ";"}ge;
    s{(public static int ColorStateListItem_)}{$1android_lStar = $k;\n        $1};
' $(grep -rl 'int\[\] ColorStateListItem = ' "$gen")

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/res.apk
android_custom_package=ru.minevo
PROPS
