#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (Maven's generate-sources step):
# unpacks the aars copied to target/aar-files, puts their classes on the classpath, makes their res readable for
# aapt v1, pins every app resource to the id that the hand-written R.java gives it, packages target/resources.ap_
# (resources, manifest and assets), compiles the libraries' R classes and tells Robolectric where the APK is.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/app-res" "$target/r-gen"
mkdir -p "$target/aar" "$target/classes" "$target/r-gen" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar-files/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$target/classes"
  done
  [[ -s $dir/R.txt ]] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [[ -d $dir/res ]] || continue
  # Resources for API 30 and later use attributes and colours that the API-29 framework-res.apk lacks.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  files=$(find "$dir/res" -name '*.xml')
  [[ -n $files ]] || continue
  # aapt2-only syntax rewritten for aapt v1; <macro> values are inlined where they are used.
  perl -i -pe '
    BEGIN { for my $f (@ARGV) { open my $in, "<", $f; while (<$in>) { $macro{$1} = $2 while /<macro name="([^"]+)">([^<]*)<\/macro>/g } } }
    s/\@macro\/([\w.]+)/$macro{$1}/g;
    $_ = "" if /^\s*<macro name=/;
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/(<attr name="android:[^"]*") format="[^"]*"/$1/g;
    s/<attr format="[^"]*" name="android:/<attr name="android:/g;
    s/"\@id\//"\@+id\//g;
    s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;
    s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
  ' $files
  res_args+=(-S "$dir/res")
done

# The app's resources, with a public.xml that keeps R.java's numbers.
cp -r src/main/res "$target/app-res"
awk '
  /static final class [a-z]+/ { type = $5; next }
  /public static int / {
    name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id
  }
  BEGIN { print "<resources>" }
  END { print "</resources>" }
' src/main/java/com/example/icecastplayer/R.java > "$target/app-res/values/public.xml"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S "$target/app-res" "${res_args[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/r-gen" -F "$target/resources.ap_"
# The app's own R.java stays the hand-written one.
rm -f "$target/r-gen/com/example/icecastplayer/R.java"
javac -nowarn -d "$target/classes" $(find "$target/r-gen" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.icecastplayer
EOF
