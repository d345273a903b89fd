#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts
# their classes on the class path, makes R and the resource apk with Debian's aapt, and writes the
# file through which Robolectric finds the manifest and that apk.
set -euo pipefail
target=$1
base=$(dirname "$target")
unpacked=$target/aar
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/tmp"

resources=()
packages=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$unpacked/$name" ] && continue
    classes=$target/classes
    [[ $aar == */test-aars/* ]] && classes=$target/test-classes
    unzip -qo "$aar" -d "$unpacked/$name"
    # classes.jar and libs/*.jar; META-INF/*.kotlin_module is kept for Kotlin's top-level functions.
    for jar in "$unpacked/$name"/classes.jar "$unpacked/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$unpacked/$name/res" ] && [ "$classes" = "$target/classes" ]; then
        # Debian's aapt (API 29) knows neither <id name=.../> nor android:lStar (API 31).
        find "$unpacked/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' -e '/android:lStar/d' {} +
        resources+=(-S "$unpacked/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/$name/AndroidManifest.xml" | head -n 1)")
    fi
done

app_resources=()
[ -d "$base/src/main/res" ] && app_resources=(-S "$base/src/main/res")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${app_resources[@]}" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.example
PROPS
