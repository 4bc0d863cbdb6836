#!/usr/bin/env bash
# Called by the pom (generate-sources): the AARs' classes.jar files go to target/aar-jars, their res/,
# Capacitor's and the app's go through Debian's aapt into target/resources.ap_ and the libraries' R classes
# (target/gen); the app keeps its own src/main/java/ru/elletix/app/R.java. Robolectric finds the table
# through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
cap=$base/node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/aar-res" "$t/aar-jars" "$t/gen" "$t/assets"
mkdir -p "$t/aar-x" "$t/aar-res" "$t/aar-jars" "$t/gen" "$t/assets" "$t/test-classes/com/android/tools"
res=(-S "$base/src/main/res" -S "$cap/res")
pkgs=com.getcapacitor.android
for a in "$t"/aar/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar-x/$n
  unzip -q -o "$a" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" || [ $? = 11 ]
  [ -f "$d/classes.jar" ] && cp "$d/classes.jar" "$t/aar-jars/$n.jar"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && cp "$j" "$t/aar-jars/$n-$(basename "$j")"; done
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$t/aar-res/$n"
  # API 29's aapt: ids declared the old way, and no android:lStar
  find "$t/aar-res/$n" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
  res+=(-S "$t/aar-res/$n")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$t/assets/"
cp "$cap/assets/native-bridge.js" "$t/assets/"
# API 29's aapt knows no foregroundServiceType="specialUse" (API 34): its copy of the manifest goes without it
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
  -I "$fw" -J "$t/gen" --extra-packages "$pkgs" -F "$t/resources.ap_"
rm -f "$t/gen/ru/elletix/app/R.java"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: the app's lStar attribute stands in for it
find "$t/gen" -name R.java -exec sed -i -E \
  's/^(\s*public static final int ColorStateListItem_lStar\s*=\s*([0-9]+);)/\1\n    public static final int ColorStateListItem_android_lStar=\2;/' {} +
# the stand-in site of stubs/server at this machine: its key and the hosts file the tests and the start use
if [ ! -f "$t/site.p12" ]; then
  keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=crm.example \
    -ext SAN=dns:crm.example -keystore "$t/site.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
fi
echo "${SITE_IP:-127.0.0.1} crm.example" > "$t/hosts"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=ru.elletix.app
PROPS
