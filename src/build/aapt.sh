#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, builds the C stand-in of the
# media engine, and makes R and the resource package with Debian's aapt for Robolectric.
# Arguments: the project folder, the build folder, the JDK folder.
set -e
base=$1; out=$2; jdk=$3
aars=$out/aars; gen=$out/generated-sources/aapt
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools" "$out/native"
res_args=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay --extra-packages androidx.appcompat:androidx.core:androidx.appcompat.resources \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.apk"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.apk
android_custom_package=com.selvevo.VideoOffice_3_6
END
if [ -d "$base/stubs/native" ]; then
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/libvideooffice.so" "$base"/stubs/native/*.c
fi
