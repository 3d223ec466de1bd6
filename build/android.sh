#!/usr/bin/env bash
# What the Android build would do, for Maven: unpacks the AARs' classes onto the class path and
# has aapt compile the resources into target/rangewatch.apk and the libraries' R classes.
set -euo pipefail
t=target; x=$t/aar/x; fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $x $t/generated-sources/r; mkdir -p $x $t/classes $t/test-classes $t/generated-sources/r
res=(); pkgs=()
for aar in $t/aar/all/*.aar; do
  name=$(basename "$aar" .aar); d=$x/$name
  unzip -qo "$aar" -d "$d"
  if [ -f "$t/aar/main/$name.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  [ "$out" = $t/classes ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$d/res")
  fi
done
# Debian's framework-res is API 29: a second one declares android:attr/lStar at its id in API 35.
l=$x/lstar; mkdir -p $l/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $l/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $l/res/values/public.xml
aapt package -f -x -M $l/AndroidManifest.xml -S $l/res -F $l/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $fw -I $l/lstar.apk --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J $t/generated-sources/r -F $t/rangewatch.apk 2> >(grep -v 'beyond type entryCount' >&2)
# src/main/java holds the app's own R.
rm $t/generated-sources/r/uk/cysanix/rangewatch/R.java
