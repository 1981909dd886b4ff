#!/usr/bin/env bash
# Readies what Maven can't: Capacitor from npm, the AARs' classes in one jar, all resources linked by aapt.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
CAP=node_modules/@capacitor/android/capacitor/src/main T=target/android
rm -rf $T && mkdir -p $T/aar $T/classes $T/gen
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v p; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$p</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android-libraries.txt
  echo '</dependencies></project>'; } > $T/pom.xml
mvn -q -B -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
res=() packages=com.getcapacitor.android
for f in $T/lib/*; do
  case $f in
    *.jar) unzip -qo "$f" -d $T/classes ;;
    *.aar) d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
      packages+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
      if [ -d "$d/res" ]; then
        rm -rf "$d"/res/*-v3[0-9]*
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
          -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' {} +
        res+=(-S "$d/res")
      fi ;;
  esac
done
rm -f $T/classes/META-INF/MANIFEST.MF && (cd $T/classes && jar cf ../android-libraries.jar .)
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages $packages -M src/main/AndroidManifest.xml \
  -S src/main/res -S $CAP/res "${res[@]}" -A $CAP/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/gen -F $T/resources.apk
rm $T/gen/net/telvania/vibecoding/R.java
