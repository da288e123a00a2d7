#!/bin/sh
# Unpacks the AARs into target/classes; builds target/app.apk and the libraries' R with Debian's aapt.
set -e
cd target
for aar in aar/*.aar; do
  unzip -qo "$aar" -d "${aar%.aar}"
  unzip -qo "${aar%.aar}/classes.jar" -d classes
done
find aar -path '*/res/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' {} +
sed 's/android:dataExtractionRules="[^"]*"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
mkdir -p r
aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M AndroidManifest.xml \
  -S ../src/main/res $(for res in aar/*/res; do echo -S $res; done) -F app.apk -m -J r --custom-package androidx.appcompat \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)
javac -nowarn -d classes $(find r -name R.java)
