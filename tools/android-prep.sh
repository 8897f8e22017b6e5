#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) right after
# maven-dependency-plugin copied every .aar dependency to target/aars/<scope>/.
#   1. unzips each aar and extracts its classes.jar (+ libs/*.jar) into target/classes
#      (test-scope aars, e.g. Robolectric's androidx.test:monitor, into target/test-classes):
#      javac can't read classes inside an .aar, and Maven never puts type "aar" on a classpath;
#   2. runs aapt (v1) on src/main/res + every aar's res: R.java for the app package and for
#      every aar package (their code reads their own R at runtime) into
#      target/generated-sources/r, plus a resource apk (resources.arsc, compiled manifest,
#      src/main/assets) for Robolectric's binary resource mode;
#   3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
BASEDIR=$1
TARGET=$2
AARS=$TARGET/aars
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES_APK=$TARGET/robolectric/resources.ap_
GEN=$TARGET/generated-sources/r

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$GEN"
mkdir -p "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$GEN" "$(dirname "$RES_APK")"

# attrs that the API 29 framework-res.apk defines; aar res may name newer ones (android:lStar)
fw_attrs=$(aapt dump resources "$FRAMEWORK_RES" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u)
ANY_FORMAT="reference|string|integer|boolean|color|float|dimension|fraction"

res_args=()
packages=()
shopt -s nullglob
for aar in "$AARS"/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  rm -f "$aar"   # copy-dependencies copies it again next build; so a dropped dependency drops out
  dest=$TARGET/classes
  [ "$scope" = test ] && dest=$TARGET/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ "$scope" = test ] && continue
  # the aar's code may read fields of its own R class: generate one if it has res or an R.txt
  if [ -s "$dir/R.txt" ] || [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # aapt v1 predates the <id name="x"/> shorthand that aapt2-built aars use
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  # <declare-styleable> entries naming framework attrs newer than API 29 (androidx.core 1.13.1:
  # android:lStar, API 31) become a local attr "android_lStar": same R.styleable field name
  # (ColorStateListItem_android_lStar) that the library code reads.
  for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$dir/res" | sed 's/.*android://; s/"//' | sort -u); do
    grep -qx "$a" <<<"$fw_attrs" && continue
    grep -rl "<attr name=\"android:$a\"" "$dir/res" | xargs -r sed -i "s#<attr name=\"android:$a\"#<attr format=\"$ANY_FORMAT\" name=\"android_$a\"#g"
  done
  res_args+=(-S "$dir/res")
done

# app res first: with several -S, aapt gives the leftmost precedence
args=(package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" -J "$GEN" -F "$RES_APK")
[ -d "$BASEDIR/src/main/res" ] && args+=(-S "$BASEDIR/src/main/res")
args+=("${res_args[@]}")
[ ${#packages[@]} -gt 0 ] && args+=(--extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)")
[ -d "$BASEDIR/src/main/assets" ] && args+=(-A "$BASEDIR/src/main/assets")
aapt "${args[@]}"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$RES_APK
android_custom_package=$app_pkg
PROPS
