#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after dependency:build-classpath has
# written the AAR paths to target/aar-main.txt (compile+runtime) and target/aar-test.txt (test only).
#  1. unzips each AAR to target/aar/<name>/
#  2. unzips its classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
#  3. aapt (v1): src/main/res + every AAR's res/ -> R.java for the app, for the com.lorvolia.base
#     library and for each AAR package that has an R, plus target/resources.ap_ for Robolectric
#  4. writes com/android/tools/test_config.properties (read by Robolectric) into target/test-classes
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(); pkgs=(com.lorvolia.base)
for scope in classes test-classes; do
  list=$T/aar-main.txt; [ "$scope" = test-classes ] && list=$T/aar-test.txt
  [ -s "$list" ] || continue
  for aar in $(tr ':' ' ' < "$list"); do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$T/$scope"
    done
    if [ -d "$d/res" ]; then
      # aapt v1 does not know the <id name=".."/> shorthand that newer AARs use
      { grep -rlZ '<id ' "$d/res" || true; } | xargs -0r sed -i 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g'
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  done
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)
PROPS
