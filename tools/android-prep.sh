#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied
# the AARs to $TARGET/aar-main (compile+runtime scope) and $TARGET/aar-test (all scopes).
#  1. unpack each AAR; put its classes.jar (+ libs/*.jar) classes into target/classes
#     (main AARs) or target/test-classes (test-only AARs), so Maven's class paths see them
#  2. aapt: R.java for the app and for every AAR package (--extra-packages), and the binary
#     resource apk that Robolectric loads; write com/android/tools/test_config.properties
#  3. gcc: stubs/native/<name>/*.c -> target/native/lib<name>.so (JNI), in the order of stubs/native/ORDER
#  4. keytool: target/stub-tls.p12, the certificate of the servers' stand-in for https, which the
#     tests' JVM trusts (pom.xml)
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${JAVA_HOME:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets
for t in aapt gcc unzip; do command -v $t >/dev/null || { echo "android-prep: $t not found (apt-get install aapt android-framework-res gcc unzip)" >&2; exit 1; }; done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

mkdir -p "$TARGET/aar" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/r" "$TARGET/native"
res_args=(); pkgs=()
for aar in "$TARGET"/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir=$TARGET/aar/$name
  if [ -f "$TARGET/aar-main/$name.aar" ]; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/*'
    done
    # aapt2-only shorthand <id name="x"/> (androidx lifecycle/savedstate) -> aapt1 <item type="id" name="x"/>
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    touch "$dir/.unpacked"
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done

# R.java for app + every AAR package; binary resources for Robolectric
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
mkdir -p "$TARGET/assets"; [ -d "$ASSETS" ] && assets=$ASSETS || assets=$TARGET/assets
rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$APP_RES" "${res_args[@]}" -A "$assets" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$TARGET/generated-sources/r" \
  -F "$TARGET/resources.ap_"
echo "android-prep: R for br.com.jalvimex + ${#pkgs[@]} AAR packages, resources in $TARGET/resources.ap_"

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$assets
android_resource_apk=$TARGET/resources.ap_
android_custom_package=br.com.jalvimex
PROPS

# JNI libraries: stubs/native/<name>/*.c -> target/native/lib<name>.so, built in the order of
# stubs/native/ORDER (one name a line); optional stubs/native/<name>/LDLIBS holds extra link flags
# (e.g. -lother for a lib built before it; -rpath $ORIGIN finds it beside this one)
if [ -f "$BASEDIR/stubs/native/ORDER" ]; then
  while read -r name; do
    [ -n "$name" ] || continue
    src=$BASEDIR/stubs/native/$name; ldlibs=""
    [ -f "$src/LDLIBS" ] && ldlibs=$(cat "$src/LDLIBS")
    gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
      -o "$TARGET/native/lib$name.so" "$src"/*.c -L"$TARGET/native" $ldlibs -Wl,-rpath,'$ORIGIN'
    echo "android-prep: built $TARGET/native/lib$name.so"
  done < "$BASEDIR/stubs/native/ORDER"
fi

[ -f "$TARGET/stub-tls.p12" ] || "$JAVA_HOME/bin/keytool" -genkeypair -keystore "$TARGET/stub-tls.p12" \
  -storetype PKCS12 -storepass stubserver -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext SAN=dns:www.service.example,dns:www.gps-service.example
