#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aar, puts their classes on the
# class path and compiles the app's resources with Debian's aapt together with theirs.
#   $1 = target directory, $2 = framework-res.apk
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar/*.aar; do
  aar="${file%.aar}/"
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  # classes of the AAR (androidx.test's only for the tests)
  if [ -f "$aar/classes.jar" ]; then
    case "$aar" in
      */monitor/|*/espresso-idling-resource/) out="$target/test-classes" ;;
      *) out="$target/classes" ;;
    esac
    (cd "$out" && jar xf "$aar/classes.jar" && rm -rf META-INF)
  fi
  [ -d "$aar/res" ] || continue
  case "$aar" in */monitor/|*/espresso-idling-resource/) continue ;; esac
  # aapt v1 wants a format on attrs that list flags or enums
  if [ -f "$aar/res/values/values.xml" ]; then
    perl -0pi -e 's/<attr name="([^"]+)">(\s*<flag)/<attr name="$1" format="flags">$2/g;
                  s/<attr name="([^"]+)">(\s*<enum)/<attr name="$1" format="enum">$2/g' "$aar/res/values/values.xml"
  fi
  res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=obdabex.com
PROPS
