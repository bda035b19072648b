#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources, cwd = project dir).
#  1. unzip each AAR copied by maven-dependency-plugin to target/aar-files/ -> target/aar/<name>/
#  2. AAR classes.jar (+ libs/*.jar) -> target/classes (so kotlinc, javac and surefire see them)
#  3. aapt: app res + AAR res -> target/app-resources.ap_ (read by Robolectric via test_config.properties)
#     and R.java for every package (--extra-packages)
#  4. javac the AAR packages' R.java into target/classes (AAR classes.jar files contain no R classes;
#     androidx.lifecycle.runtime.R is the project's own, in src/main/java);
#     the app's own R.java is hand-written (ids pinned by res/values/public.xml), aapt's copy stays in
#     target/aapt-gen for comparison
set -euo pipefail
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=target
command -v "$AAPT" >/dev/null || { echo "android-build: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-build: $FRAMEWORK_RES not found (apt-get install android-framework-res)" >&2; exit 1; }
rm -rf "$T/aar" "$T/aapt-gen"
mkdir -p "$T/aar" "$T/classes" "$T/aapt-gen"

# unzip is much faster than `jar xf` (one JVM per archive); fall back to jar if it is missing
extract() {  # extract ZIP $1 into dir $2
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else local a; a=$(realpath "$1"); mkdir -p "$2"; (cd "$2" && jar xf "$a"); fi
}

# 1 + 2
pkgs=()
res_args=(-S src/main/res)
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  d="$T/aar/$name"
  mkdir -p "$d"
  extract "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$T/classes"
  done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
# aapt (v1) does not know the aapt2 short form <id name="x"/>
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' {} +

# Debian's framework-res.apk is API 29: android:lStar (API 31) is unknown. Drop it from androidx.core's
# ColorStateListItem styleable and alias the R field to the library's own lStar attr (step 3b).
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +

# 3
extra=$(IFS=:; echo "${pkgs[*]}")
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -F "$T/app-resources.ap_" -J "$T/aapt-gen" --extra-packages "$extra"
echo "aapt: $(find "$T/aapt-gen" -name R.java | wc -l) R.java files"

# 3b alias for the dropped android:lStar
find "$T/aapt-gen" -name R.java -exec sed -i -E 's#^([[:space:]]*public static final int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar=\2;#' {} +

# 4
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
find "$T/aapt-gen" -name R.java ! -path "*/${app_pkg//.//}/R.java" ! -path "*/androidx/lifecycle/runtime/R.java" > "$T/aapt-r-sources.txt"
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn --release 17 -d "$T/classes" @"$T/aapt-r-sources.txt"
n_aars=$(ls "$T"/aar-files/*.aar | wc -l)
rm -rf "$T/aar-files"   # copy-dependencies refills it on every build, so removed/updated AARs never linger
echo "android-build: $n_aars AARs, $(wc -l < "$T/aapt-r-sources.txt") library R classes, resources: $T/app-resources.ap_"
