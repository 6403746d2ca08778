#!/usr/bin/env bash
# Build step the pom runs in generate-sources. Maven puts no AAR on a class path, so this unpacks
# each AAR that dependency:copy-dependencies left in target/aar: its classes.jar goes beside the
# app's classes (androidx.test's beside the tests), and its res/ goes to Debian's aapt,
# which makes R.java for the app and every library package and the resources apk that
# Robolectric reads (named in com/android/tools/test_config.properties).
set -euo pipefail
base=$1 target=$2
aars=$target/aar gen=$target/generated-sources/r apk=$target/resources.ap_
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=() packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -q -o "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    case $(basename "$dir") in
        androidx.test.*) classes=$target/test-classes ;;
        *) classes=$target/classes
           [ -d "$dir/res" ] && res+=(-S "$dir/res")
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)") ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.mivorio.dev689882.app761068
PROPS
