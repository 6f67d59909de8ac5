#!/bin/sh
# Unpacks the AARs that Maven copied into target/aar, puts their classes into target/classes,
# and links the app's and the libraries' resources with Debian's aapt2 into target/app.apk and R.
set -e
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
rm -rf $T/classes $T/aars $T/flat $T/gen
mkdir -p $T/classes $T/aars $T/flat $T/gen
libs=""
packages=""
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $T/classes; fi
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        $AAPT2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
        libs="$libs -R $T/flat/$name.zip"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
$AAPT2 compile --dir src/main/res -o $T/flat/app.zip
$AAPT2 link -o $T/app.apk -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    $libs -R $T/flat/app.zip --java $T/gen --extra-packages "${packages#:}"
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
