#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aars (classes onto the class path, res/ staged for
# Debian's aapt), packages the app's and the libraries' resources into target/resources.ap_,
# generates the libraries' R classes and Robolectric's test_config.properties.
# The app's own R.java (src/main/java/app/soldaria/R.java) stays the source of its ids.
set -euo pipefail
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk
aars="$target/aars"; unpacked="$target/aar-unpacked"; staged="$target/aar-res"
gen="$target/generated-sources/r"; classes="$target/classes"
mkdir -p "$unpacked" "$staged" "$gen" "$classes" "$target/assets"

packages=(); resdirs=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$unpacked/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" "$staged/$name"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'module-info.class'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      mkdir -p "$staged/$name"; cp -r "$dir/res" "$staged/$name/res"
      # what aapt v1 (framework API 29) can't read
      find "$staged/$name/res" -maxdepth 1 -type d -regextype posix-extended \
        -regex '.*-v(3[1-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
      find "$staged/$name/res" -path '*/values*/*.xml' -exec \
        sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
                  -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    touch "$dir/.done"
  elif [ ! -f "$classes/.aar-$name" ]; then
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'module-info.class'
    done
  fi
  touch "$classes/.aar-$name"
  if [ -d "$staged/$name/res" ]; then
    resdirs+=(-S "$staged/$name/res")
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I "$framework" -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
# the app's ids come from its own R.java
cp "$base/src/main/java/app/soldaria/R.java" "$gen/app/soldaria/R.java"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=app.soldaria
PROPS
