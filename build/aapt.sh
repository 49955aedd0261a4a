#!/usr/bin/env bash
# Links the app's resources with Capacitor's and the AARs' into target/resources.ap_ with
# Debian's aapt, puts the AARs' classes on the class path and the libraries' R classes in
# target/gen, fails when a committed id drifts, and writes what Robolectric and the tests
# read: test_config.properties, a hosts file and a key store for https://habits.example.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/gen $t/assets $t/r
mkdir -p $t/gen $t/assets $t/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    # aapt1 reads an id declared as <item type="id">, not as <id>.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -F $t/resources.ap_ \
  -J $t/gen --output-text-symbols $t/r --non-constant-id --extra-packages "$pkgs"
# The committed R classes are the compiled ones; their ids must be the ones aapt gave.
rm $t/gen/ai/ralrador/app/R.java $t/gen/androidx/coordinatorlayout/R.java
awk 'FNR == 1 { file++ }
     file == 1 { have[$2 " " $3] = $4; next }
     /class [a-z]+ /   { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
     type != "attr" && type != "styleable" {
       while (match($0, /int [A-Za-z0-9_]+ = [0-9]+/)) {
         split(substr($0, RSTART + 4, RLENGTH - 4), kv, " = ")
         $0 = substr($0, RSTART + RLENGTH)
         hex = sprintf("0x%08x", kv[2])
         if ((type " " kv[1]) in have && have[type " " kv[1]] != hex) {
           print "id drift: " type "/" kv[1] " is " have[type " " kv[1]] ", committed " hex; bad = 1
         }
       }
     }
     END { exit bad }' $t/r/R.txt src/main/java/ai/ralrador/app/R.java src/main/java/androidx/coordinatorlayout/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ai.ralrador.app
PROPS
echo "127.0.0.1 habits.example" > $t/hosts
[ -f $t/habits.p12 ] || keytool -genkeypair -alias habits -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=habits.example -ext SAN=dns:habits.example -storetype PKCS12 \
  -keystore $t/habits.p12 -storepass habits -keypass habits
