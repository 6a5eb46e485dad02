#!/usr/bin/env bash
# Does the Android build's resource step, which Maven lacks: unpacks the AARs that maven-dependency-plugin
# copied, puts their classes into target/classes, links their res/ with src/main/res through aapt into
# target/resources.apk (Robolectric reads it) and compiles the libraries' R classes.
set -euo pipefail
t=target
rm -rf $t/aar $t/gen && mkdir -p $t/aar $t/gen $t/classes
res=() packages=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # aapt1 reads neither the short <id> form nor API 31's android:lStar
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk -J $t/gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm $t/gen/com/milarex/introxappstore/R.java  # the checked-in R.java is the app's R
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
