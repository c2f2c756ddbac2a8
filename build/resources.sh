#!/usr/bin/env bash
# Does what the Android build does before javac: unpacks the AARs that Maven copied to target/aars
# (classes into target/classes), then packs the resources and assets with aapt into
# target/resources.ap_ and writes the libraries' R classes. The app's own R.java is committed.
set -eu
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/assets $t/generated-sources/r
res=(-S src/main/res -S $cap/res)
pkgs=(com.getcapacitor.android)
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  [ -d "$d/res" ] || continue
  # aapt v1 does not know <id name=".."/>, nor android:lStar (API 31; the framework here is older).
  grep -rlE '<id name=|android:lStar' "$d/res" | xargs -r sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="lStar" format="float"/>#g' -e 's#android:lStar#lStar#g'
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/generated-sources/r/fit/igymbro/app/R.java
# The classes read the index of the lStar attr under its android: name.
grep -rl '_lStar=' $t/generated-sources/r | xargs -r sed -i 's/_lStar=/_android_lStar=/'
