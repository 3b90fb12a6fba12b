#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar (classes into the class output,
# those only tests use into the test class output) and runs Debian's aapt over the app's
# resources and the AARs' resources: R.java for the app and the library packages, and
# the resource package that Robolectric loads.
set -e
target="$1"; framework="$2"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-x"
res=""; packages="biz.pelterix.android.commons:eu.brisario.android.commons"
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$target/aar-x/$name"; out="$target/classes"
  case "$aar" in */aar-test/*) [ -f "$target/aar/$name.aar" ] && continue; out="$target/test-classes";; esac
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res $res -I "$framework" \
  --extra-packages "$packages" -F "$target/resources.ap_"
