#!/bin/bash
# Called by the build (pom.xml, generate-sources) in target/: unpacks every AAR that Maven copied to
# aar-files/, puts their classes beside ours and makes R for the app and each library with aapt.
set -e
mkdir -p aar classes generated-sources/r
for f in aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "aar/$n"; unzip -qo "$f" -d "aar/$n"
done
for j in aar/*/classes.jar aar/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qo "$j" -d classes -x 'META-INF/*'; fi
done
res=() assets=() pkgs=()
for d in aar/*; do
  # androidx resources clash with those of the support library 27.0.2: only their R is made.
  case $d in aar/androidx.*) ;; *) if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi ;; esac
  if [ -d "$d/assets" ]; then assets+=(-A "$d/assets"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A ../src/main/assets "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
