#!/usr/bin/env bash
# Prepares an Android build under plain Maven:
#  1. unpacks the AndroidX AARs: classes onto the main/test class paths, res/ for aapt
#  2. compiles the resources with Debian's aapt into target/aapt/resources.ap_ (read by Robolectric)
#     and checks that the hand-written R classes keep the ids aapt assigned.
set -euo pipefail
BASE="$1"; TARGET="$2"; PKG="$3"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. AARs
unzip_to() { # zip dest
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (mkdir -p "$2" && cd "$2" && jar xf "$1"); fi
}
# Stale module files of this project go; the AARs' own are unpacked again below (Kotlin needs them
# to find their top-level functions).
rm -rf "$TARGET/classes/META-INF/"*.kotlin_module 2>/dev/null || true
AARDIR="$TARGET/aar"; mkdir -p "$AARDIR" "$TARGET/classes" "$TARGET/test-classes"
read_list() { local f="$1"; [ -f "$f" ] || return 0; tr ':' '\n' < "$f" | sed '/^$/d'; }
mapfile -t MAIN < <(read_list "$TARGET/aar-main.txt")
mapfile -t ALL < <(read_list "$TARGET/aar-all.txt")
RES_ARGS=(); PKGS=()
for aar in "${ALL[@]}"; do
  name="$(basename "$aar" .aar)"; dir="$AARDIR/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; unzip_to "$aar" "$dir"; touch "$dir/.done"
  fi
  is_main=0
  for m in "${MAIN[@]}"; do [ "$m" = "$aar" ] && is_main=1; done
  dest="$TARGET/test-classes"; [ $is_main = 1 ] && dest="$TARGET/classes"
  if [ -f "$dir/classes.jar" ]; then unzip_to "$dir/classes.jar" "$dest"; fi
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip_to "$lib" "$dest"; done
  if [ $is_main = 1 ]; then
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      for v in "$dir"/res/values*/*.xml; do
        [ -f "$v" ] && sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$v"
      done
      RES_ARGS+=(-S "$dir/res")
    fi
    p="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | sed 's/package="\(.*\)"/\1/')"
    [ -n "$p" ] && PKGS+=("$p")
  fi
done

# 2. aapt
GEN="$TARGET/generated-sources/aapt"; rm -rf "$GEN"; mkdir -p "$GEN" "$TARGET/aapt"
HANDWRITTEN=(tech.jalvalor.core_sdk tech.jalvalor.cracklertbsdk)
EXTRA="$(printf '%s\n' "${PKGS[@]}" tech.jalvalor.cracklertbsdk | sort -u | grep -vx "$PKG" | paste -sd: -)"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" \
  -J "$GEN" -F "$TARGET/aapt/resources.ap_"
status=0
for p in "${HANDWRITTEN[@]}"; do
  rel="${p//.//}/R.java"
  [ -f "$BASE/src/main/java/$rel" ] || continue
  mv "$GEN/$rel" "$TARGET/aapt/R.${p}.java.generated"
  awk -v gen="$TARGET/aapt/R.${p}.java.generated" '
    BEGIN { cls=""; while ((getline l < gen) > 0) {
              if (l ~ /static final class/) { split(l, a, "class "); split(a[2], b, " "); c=b[1] }
              if (l ~ /static final int [A-Za-z0-9_]+ *= *0x/) { sub(/^.*static final int /, "", l); split(l, kv, /[ =;]+/); v[c "." kv[1]]=kv[2] } } }
    /static final class/ { split($0, a, "class "); split(a[2], b, " "); cls=b[1] }
    /static final int [A-Za-z0-9_]+ *= *0x/ { l=$0; sub(/^.*static final int /, "", l); split(l, kv, /[ =;]+/)
      k=cls "." kv[1]; if (v[k] != kv[2]) { printf "R.%s = %s but aapt assigned %s\n", k, kv[2], (k in v ? v[k] : "nothing"); bad=1 } }
    END { exit bad }' "$BASE/src/main/java/$rel" || status=1
done
exit $status
