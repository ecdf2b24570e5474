#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs and the apklib that
# maven-dependency-plugin copied to target/aars, puts their classes where javac and the tests
# see them, links src/main/res with every library's res/ through Debian's aapt into R classes and
# a resource package for Robolectric, and makes the stand-in server's TLS keystore.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/unpacked"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -f "$FRAMEWORK" ] || { echo "prepare.sh: $FRAMEWORK is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

resdirs=() ; packages=()
for a in "$T"/aars/*.aar "$T"/aars/*.apklib; do
  name=$(basename "$a"); dir="$T/unpacked/${name%.*}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$a" -d "$dir"
    # Robolectric's own AARs serve the tests only; the app's AARs join the app's classes.
    case "$name" in androidx.test.*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  fi
  case "$name" in androidx.test.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.brirenor.mall
PROPS

if [ ! -f "$T/stub.jks" ]; then
  san=$(sed -n 's/^127\.0\.0\.1[[:space:]]*//p' stubs/hosts | tr -s ' \t' '\n' | grep -v '^$' | sed 's/^/dns:/' | paste -sd,)
  keytool -genkeypair -keystore "$T/stub.jks" -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=shop.example -ext "SAN=$san,ip:127.0.0.1" >/dev/null 2>&1
fi
