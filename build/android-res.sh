#!/usr/bin/env bash
# Android resource step of the Maven build (no Gradle/AGP here):
# unpacks the AAR dependencies, jetifies the ones built against android.support,
# puts their classes on the classpath (target/classes), and links all resources
# with Debian's aapt into R.java files and the resource APK Robolectric loads.
# Usage: android-res.sh <target> <manifest> <res> <assets> <java-src> <shipped-R-packages(a:b:c)>
set -euo pipefail

TARGET=$1; MANIFEST=$2; RES=$3; ASSETS=$4; JAVA_SRC=$5; SHIPPED=$6
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for tool in aapt unzip; do
    command -v $tool >/dev/null || { echo "missing $tool: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

AARS=$TARGET/aars
OUT=$TARGET/android
mkdir -p "$OUT" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/r"

cat > "$OUT/jetifier.rules" <<'EOF'
rule android.support.v4.view.ViewPager** androidx.viewpager.widget.ViewPager@1
rule android.support.v4.view.** androidx.core.view.@1
rule android.support.v4.widget.** androidx.core.widget.@1
rule android.support.v4.graphics.** androidx.core.graphics.@1
rule android.support.v4.content.** androidx.core.content.@1
rule android.support.annotation.** androidx.annotation.@1
rule android.support.v7.widget.RecyclerView** androidx.recyclerview.widget.RecyclerView@1
rule android.support.design.widget.AppBarLayout** com.google.android.material.appbar.AppBarLayout@1
rule android.support.design.widget.CoordinatorLayout** androidx.coordinatorlayout.widget.CoordinatorLayout@1
EOF

# 1. unpack every AAR; classes go straight into the output directory
unpack() { # <aar> <dir> <classes-out>
    local aar=$1 dir=$2 classes=$3
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    local name; name=$(basename "$aar")
    if [ -f "$dir/classes.jar" ] && [[ $name != androidx.* && $name != com.google.android.* ]] \
        && unzip -p "$dir/classes.jar" | grep -ac 'android/support/' >/dev/null; then
        java -cp "$TARGET/tools/*" org.pantsbuild.jarjar.Main process "$OUT/jetifier.rules" "$dir/classes.jar" "$dir/jetified.jar"
        mv "$dir/jetified.jar" "$dir/classes.jar"
        if unzip -p "$dir/classes.jar" | grep -ac 'android/support/' >/dev/null; then
            echo "warning: $name still refers to android/support" >&2
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    # aapt2-only syntax that aapt v1 rejects
    for xml in "$dir"/res/values*/*.xml; do
        [ -f "$xml" ] || continue
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g;
                   s#(<attr name="android:[A-Za-z]+")\s+format="[^"]*"#\1#g;
                   s#<attr format="[^"]*" (name="android:[A-Za-z]+")#<attr \1#g' "$xml"
    done
    return 0
}
for aar in "$AARS"/*.aar; do
    unpack "$aar" "${aar%.aar}" "$TARGET/classes"
done
for aar in "$TARGET"/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    [ -f "$AARS/$(basename "$aar")" ] && continue
    unpack "$aar" "${aar%.aar}" "$TARGET/test-classes"
done
rm -rf "$TARGET/classes/META-INF" "$TARGET/classes/module-info.class" \
       "$TARGET/test-classes/META-INF" "$TARGET/test-classes/module-info.class"

# 2. resource dirs and extra packages of the libraries
RES_DIRS=()
EXTRA=()
for dir in "$AARS"/*/; do
    dir=${dir%/}
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_DIRS+=("$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [[ ":$SHIPPED:" == *":$pkg:"* ]] || EXTRA+=("$pkg")
    fi
done
EXTRA_PACKAGES=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)

# 3. every id named anywhere, declared up front (forward @id/ references)
mkdir -p "$OUT/ids-res/values"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$RES" "${RES_DIRS[@]}" 2>/dev/null | sed -E 's#@\+?id/##' | sort -u \
        | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$OUT/ids-res/values/ids.xml"

ASSET_ARGS=()
[ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
SRC_ARGS=(-S "$RES")
for d in "${RES_DIRS[@]}"; do SRC_ARGS+=(-S "$d"); done
SRC_ARGS+=(-S "$OUT/ids-res")

# 4. pin the ids of the shipped R classes: link once, read the ids, write public.xml
mkdir -p "$OUT/pinned-res/values"
echo '<resources/>' > "$OUT/pinned-res/values/public.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$MANIFEST" -I "$FRAMEWORK" \
    -S "$OUT/pinned-res" "${SRC_ARGS[@]}" -P "$OUT/public-all.xml" -F "$OUT/probe.ap_" >/dev/null
IFS=: read -r -a SHIPPED_PKGS <<< "$SHIPPED"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    for pkg in "${SHIPPED_PKGS[@]}"; do
        f="$JAVA_SRC/${pkg//.//}/R.java"
        [ -f "$f" ] || continue
        awk '/static (final )?class /{ type=$0; sub(/.*class /,"",type); sub(/[ {].*/,"",type) }
             /static final int [A-Za-z0-9_]+ *= *0x7f/ && type!="attr" && type!="styleable" {
                 line=$0; sub(/.*static final int /,"",line); split(line,a,/ *= */); id=a[2]; sub(/;.*/,"",id);
                 print type, a[1], id }' "$f"
    done | sort -u | awk -v all="$OUT/public-all.xml" '
        BEGIN { while ((getline line < all) > 0) if (match(line, /type="[^"]*" name="[^"]*"/)) {
                    split(substr(line, RSTART, RLENGTH), f, "\""); key = f[2] " " f[4]; gsub(/\./, "_", key); real[key] = f[4] } }
        ($1 " " $2) in real { printf "    <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", $1, real[$1 " " $2], $3 }'
    echo '</resources>'
} > "$OUT/pinned-res/values/public.xml"

# 5. the final link
aapt package -f --auto-add-overlay --no-version-vectors -M "$MANIFEST" -I "$FRAMEWORK" \
    -S "$OUT/pinned-res" "${SRC_ARGS[@]}" "${ASSET_ARGS[@]}" \
    -m -J "$TARGET/generated-sources/r" -F "$OUT/resources.ap_" \
    --extra-packages "$EXTRA_PACKAGES"
