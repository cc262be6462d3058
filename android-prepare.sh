#!/usr/bin/env bash
# Build step that Maven runs at generate-sources, after dependency:copy-dependencies has put the
# AARs in target/aar: Maven puts no AAR on a class path, so their classes are unpacked into
# target/classes (androidx.test ones, which Robolectric brings, into target/test-classes), and aapt
# compiles src/main/res with the AARs' res/ into R.java for the app and for each such AAR's package,
# and into the resource apk that Robolectric loads (src/test/resources/com/android/tools/).
set -euo pipefail
t=target
rm -rf $t/aar-res
mkdir -p $t/classes $t/test-classes $t/aar-res $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    case $name in
        androidx.test.*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    unzip -q -o -p "$aar" classes.jar > $t/aar-res/classes.jar
    unzip -q -o $t/aar-res/classes.jar -d "$out"
    if unzip -l "$aar" 'res/*/*' > /dev/null 2>&1; then
        unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d $t/aar-res/$name
        res+=(-S $t/aar-res/$name/res)
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-res/$name/AndroidManifest.xml))
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
