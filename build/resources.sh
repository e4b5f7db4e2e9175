#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and runs Debian's aapt:
# R for the app's packages and each library's, and target/resources.ap_ that Robolectric reads.
# Arguments: <aar dir> <generated R dir> <target dir>
set -euo pipefail
aars=$1; rdir=$2; target=$3
project=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$aars/unpacked" "$rdir" "$target/classes" "$target/test-classes/com/android/tools"
res_args=(); packages=(com.belnovan.android com.belnovan.android.activity)
for aar in $(ls "$aars"/files/*.aar | sort); do
  name=$(basename "$aar" .aar); dir="$aars/unpacked/$name"
  rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
  # Robolectric's own androidx.test AARs belong to the tests only.
  case "$name" in androidx.test*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  case "$name" in androidx.test*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -f "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${res_args[@]}" \
  -A "$project/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$rdir" -F "$target/resources.ap_"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
