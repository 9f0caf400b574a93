#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res for aapt), compiles the app's
# resources with Debian's aapt into target/resources.ap_ and R.java, and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # aar-folder class-output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for lib in "$d"/libs/*.jar; do [ -e "$lib" ] && unzip -qo "$lib" -d "$2"; done
    echo "$d"
  done
}
main=$(unpack "$T/aars" "$T/classes")
unpack "$T/aars-test" "$T/test-classes" > /dev/null

res=(-S src/main/res)
pkgs=()
for d in $main; do
  if [ -d "$d/res" ]; then
    # aapt1 reads neither aapt2's short <id name=".."/> nor attributes past API 29 (android:lStar)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The update server's stand-in (stubs/UpdateServer.kt) offers this app with a higher version.
mkdir -p "$T/stubs"
aapt package -f --auto-add-overlay --replace-version --version-code 2 --version-name 1.1 \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" -F "$T/stubs/update.apk"

# The committed R classes keep their ids.
rm -f "$T/generated-sources/r/se/velvalio/player/R.java" "$T/generated-sources/r/androidx/recyclerview/R.java"
core="$T/generated-sources/r/androidx/core/R.java"
[ -f "$core" ] && sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar=\(.*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' "$core"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=se.velvalio.player
CONF
