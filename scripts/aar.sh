#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): unpacks the androidx jars and AARs that
# dependency:copy put in target/aar/{main,test} into target/classes and target/test-classes,
# then builds target/resources.ap_ and the libraries' R classes with aapt.
set -euo pipefail
t=target
res=() pacotes=()

abrir() { # $1: folder of copied artifacts, $2: where their classes go
  mkdir -p "$2"
  for f in "$1"/*.jar; do unzip -qo "$f" -d "$2"; done
  for f in "$1"/*.aar; do
    d=$1/x/$(basename "$f" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2"; done
    if [ "$2" = $t/classes ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # aapt (v1) reads neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar" *\/>/d' {} +
      res+=(-S "$d/res")
      pacotes+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
}

abrir $t/aar/main $t/classes
abrir $t/aar/test $t/test-classes

mkdir -p $t/generated-sources/aapt
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $t/generated-sources/aapt --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -F $t/resources.ap_
# The app's own R.java stays as committed in src/main/java.
rm -f $t/generated-sources/aapt/com/velvemex/controlador/R.java
