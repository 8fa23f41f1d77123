#!/usr/bin/env bash
# Run by Maven (generate-sources), after the AARs are copied to target/aar and target/aar-test.
# Maven puts no AAR on a class path: each AAR is unpacked, its classes go to target/classes (the test
# AARs' to target/test-classes), and Debian's aapt makes R.java for the app and for each AAR's
# package, and the resource package that Robolectric reads, from src/main/res and the AARs' res.
set -euo pipefail
cd "$(dirname "$0")/target"
res=()
packages=()
for aar in aar/*/*.aar aar-test/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    case $aar in aar-test/*) classes=test-classes ;; *) classes=classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$classes"; fi
    done
    if [ "$classes" = classes ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # aapt v1 reads <item type="id"> but not the short <id> tag.
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
        fi
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res "${res[@]}" \
    -J generated-sources/r -F app.apk
