#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after maven-dependency-plugin copied the Android libraries to target/deps:
# unpacks each AAR's classes (and each plain jar) into target/classes, packages the app's and the AARs' resources
# with Debian's aapt 1 into target/resources.ap_, and compiles the R classes it writes for every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "android-prepare: needs Debian's aapt and android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/aar"

# Class files of a jar into target/classes: keep META-INF/*.kotlin_module, drop manifests, signatures and versions/.
unjar() { unzip -q -o "$1" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class'; }

if [ ! -f "$T/aar/.unpacked" ]; then
  for aar in "$T"/deps/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar"
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unjar "$lib"; done
    # aapt 1 reads neither <id name=.../> nor the API 31 attribute android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
    fi
  done
  for jar in "$T"/deps/*.jar; do unjar "$jar"; done
  touch "$T/aar/.unpacked"
fi

# One aapt run: the app's resources over every AAR's, R.java for the app and each library package.
res_args=(); packages=()
for dir in "$T"/aar/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ "$pkg" != androidx.fragment ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf "$T/gen"; mkdir -p "$T/gen"
# Debian's framework-res predates android:dataExtractionRules (API 31): aapt gets a copy without it;
# Robolectric reads src/main/AndroidManifest.xml itself.
mkdir -p "$T/aapt"
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/gen" -F "$T/resources.ap_" --extra-packages "$extra"
# src already holds these two R classes, with the ids the code keeps (res/values/public.xml pins them).
rm -f "$T/gen/com/talvavel/breakmonster/R.java" "$T/gen/androidx/fragment/R.java"
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn --release 17 -d "$T/classes" @"$T/gen/sources.txt"
