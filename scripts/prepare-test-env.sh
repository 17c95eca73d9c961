#!/usr/bin/env bash
# Run by the Maven build before the tests: takes the androidx.test classes out of their .aar files,
# packages the Android manifest and assets with Debian's aapt into the resource package that
# Robolectric reads, and builds the offline synthesizer's native stand-in from stubs/native.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
for a in monitor espresso-idling-resource; do
	unzip -p "$t/aar/$a.aar" classes.jar > "$t/aar/$a.jar"
done

# The skin's XML files are opened with openXmlResourceParser, which needs compiled XML: aapt
# compiles them as res/xml, and they go into the package again under their asset path.
skin=assets/velvalia_cloud_sdk_skin_tts
rm -rf "$t/res" "$t/compiled" && mkdir -p "$t/res/xml" "$t/compiled/$skin"
cp src/main/$skin/*.xml "$t/res/xml/"
aapt package -f -M src/main/AndroidManifest.xml -S "$t/res" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
for x in c d; do
	aapt remove "$t/resources.ap_" "$skin/$x.xml" > /dev/null
	unzip -p "$t/resources.ap_" "res/xml/$x.xml" > "$t/compiled/$skin/$x.xml"
done
(cd "$t/compiled" && aapt add "$t/resources.ap_" $skin/c.xml $skin/d.xml > /dev/null)
mkdir -p "$t/test-config/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" \
	"$PWD/src/main/AndroidManifest.xml" > "$t/test-config/com/android/tools/test_config.properties"

# The offline synthesizer: ttsoff carries SynthesizerJNI's natives, the other six are empty.
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$t/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$t/native/libttsoff.so" stubs/native/ttsoff.c -lm
for lib in sguex sgsegtp sgtex sgsex sgtegtp sgregtp; do
	gcc -shared -fPIC -x c /dev/null -o "$t/native/lib$lib.so"
done
