#!/usr/bin/env bash
# Build step called by pom.xml (antrun): Maven cannot open .aar files, so this unpacks them.
#   main: every compile AAR's classes into target/classes, then aapt builds target/resources.ap_
#         and the library R classes from src/main/res and the AARs' res.
#   test: the classes of the test-only AARs into target/test-classes.
set -euo pipefail
mode=$1
target=target
aars=$target/aar/$mode
out=$target/aarx/$mode
classes=$target/classes
[ "$mode" = test ] && classes=$target/test-classes
mkdir -p "$out" "$classes"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  if [ "$mode" = test ] && [ -e "$target/aar/main/$name.aar" ]; then continue; fi
  rm -rf "${out:?}/$name"
  unzip -q -o "$aar" -d "$out/$name"
  for jar in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
  done
done
[ "$mode" = main ] || exit 0
# aapt 10 rejects these two forms that newer AARs use.
find "$out" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d'
args=() packages=()
for dir in "$out"/*; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
rm -rf "$target/generated-sources/aapt"
mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  --min-sdk-version 26 --target-sdk-version 35 -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The committed app R.java stays; its ids are pinned by res/values/public.xml.
rm -f "$target/generated-sources/aapt/ru/drabevan/app/R.java"
