#!/usr/bin/env bash
# Build step run by Maven (pom.xml, initialize phase) after it has copied the AARs to target/aar:
# - each AAR's classes (classes.jar and libs/*.jar) go into target/classes, so they are on every class path;
# - each AAR's res/ joins the app's src/main/res in one run of Debian's aapt against Debian's framework-res.apk,
#   which writes the R classes (com.elranix.ssp, com.elranix.ssp_library and the AARs' packages) and the
#   resource apk that Robolectric reads (named in com/android/tools/test_config.properties on the test class path).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
target=$top/target
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
# The first commit holds these two R classes with fixed ids: aapt must not write them again.
keep_r="androidx.cardview com.juul.kable"

config="$target/test-classes/com/android/tools/test_config.properties"
# Nothing to do while the outputs are newer than all they are made from.
if [ -f "$config" ] && [ -f "$target/classes/androidx/core/app/ActivityCompat.class" ] &&
   [ -z "$(find "$top/src/main/res" "$top/src/main/AndroidManifest.xml" "$aars" "$0" -newer "$config" -print -quit)" ]; then
  exit 0
fi

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_dirs=()
packages=(com.elranix.ssp_library)
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for classes in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$classes" ] && (cd "$target/classes" && jar xf "$classes")
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ]; then
    # aapt1 reads a little less than the AARs' own build tools did: <id name=".."/> in values,
    # a format on redeclared android: attrs, @id/ before its @+id/, and android:lStar, which
    # Android 10's framework lacks (androidx.core from 1.7.0 declares it in a styleable: it becomes
    # an attr of the app's own, under a name that gives the same R field).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  case " $keep_r " in *" $package "*) ;; *) packages+=("$package") ;; esac
done
rm -rf "$target/classes/META-INF/"*.SF "$target/classes/META-INF/"*.RSA "$target/classes/META-INF/"*.DSA

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_dirs[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.apk"

cat > "$config" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.elranix.ssp
EOF
