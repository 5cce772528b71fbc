#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path and runs
# Debian's aapt (1) over the app's and the AARs' resources to make R and the
# resource package that Robolectric loads.
set -eu
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p "$T"; T=$(cd "$T" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/generated-sources/r $T/empty-assets \
         $T/test-classes/com/android/tools

# 1. unpack each AAR once; classes.jar and libs/*.jar go to the class path
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    [ -f "$dir/.done" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    dest=$T/classes
    case "$name" in monitor-*) dest=$T/test-aar-classes ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    done
    # aapt 1 rejects three aapt2 idioms: rewrite the unpacked copies
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[A-Za-z]+") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[A-Za-z]+")#<attr \1#g'
        find "$dir/res" -name '*.xml' -path '*layout*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
    fi
    touch "$dir/.done"
done

# 2. aapt, only when the app's resources or manifest changed
stamp=$T/aapt.stamp
if [ -f $stamp ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aars -newer $stamp 2>/dev/null | head -1)" ]; then
    exit 0
fi
args=(); pkgs=()
for dir in $T/aar/*/; do
    [ -d "$dir/res" ] || continue
    args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $T/r-new; mkdir -p $T/r-new
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -J $T/r-new -F $T/resources.ap_ -A $T/empty-assets \
    -S src/main/res "${args[@]}" --extra-packages "$extra"
rm -rf $T/generated-sources/r; mv $T/r-new $T/generated-sources/r
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/empty-assets
android_custom_package=com.milato.hihz
PROPS
touch $stamp
