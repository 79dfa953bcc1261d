# Run by Maven: installs Capacitor, unpacks the AARs' classes where javac and the tests see them, and
# links the resources into target/app.apk with R classes for Capacitor and the AARs (not for the app).
set -e
npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/r
for file in target/aar/*.aar; do
  aar=${file%.aar}
  unzip -qo "$file" -d "$aar"
  unzip -qo "$aar/classes.jar" -d target/classes
  if [ -d "$aar/res/values" ]; then
    sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|' "$aar"/res/values/*.xml
    res="$res -S $aar/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")"
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $res -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/r -m \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
