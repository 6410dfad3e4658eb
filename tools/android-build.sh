#!/usr/bin/env bash
# Android steps Maven can't do by itself; run by exec-maven-plugin in generate-sources.
#
#  unpack   every AAR that maven-dependency-plugin copied (copy-dependencies, includeTypes=aar,
#           prependGroupId=true) is unzipped to ANDROID_DIR/aars/<file>/ (the dependency plugin
#           can't unpack .aar: "No such archiver: 'aar'"); each AAR's classes.jar and libs/*.jar
#           are extracted into --classes (main AARs) or --test-classes (test-only AARs such as
#           androidx.test:monitor), so javac, kotlinc and surefire all see them.
#  aapt     (with --manifest) Debian's aapt merges --res with every AAR's res/ (app first, so
#           the app wins), writes R.java for the manifest package, --r-extra packages and every
#           AAR's own package into --gen, and ANDROID_DIR/resources.ap_ for Robolectric
#           (android_resource_apk in com/android/tools/test_config.properties), with every
#           AAR's assets/ (fonts...) as the APK's assets.
#  sources  (with --sources) writes ANDROID_DIR/kotlin-sources.txt, an argfile for kotlinc
#           (@file): every .kt/.java under the --sources roots, and ANDROID_DIR/java-sources.txt,
#           the same .java files plus the R.java files, for javac.
#
# needs: bash, aapt + android-framework-res (Debian), unzip (else the JDK's jar)
set -euo pipefail
adir= classes= testclasses= manifest= res= gen= rextra= sources=()
while [ $# -gt 0 ]; do
  case $1 in
    --android-dir) adir=$2;; --classes) classes=$2;; --test-classes) testclasses=$2;;
    --manifest) manifest=$2;; --res) res=$2;; --gen) gen=$2;; --r-extra) rextra=$2;;
    --sources) sources+=("$2");;
    *) echo "unknown option $1" >&2; exit 2;;
  esac
  shift 2
done
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

extract() {   # ZIP DIR: whole archive into DIR
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$(readlink -f "$1")"); fi
}
unpack_aars() {   # FILES_DIR OUT_DIR CLASSES_OUT
  local files=$1 out=$2 cls=$3 f d j
  rm -rf "$out"; mkdir -p "$out"
  [ -n "$cls" ] && mkdir -p "$cls"
  [ -d "$files" ] || return 0
  for f in "$files"/*.aar; do
    [ -e "$f" ] || continue
    d="$out/$(basename "$f" .aar)"
    extract "$f" "$d"
    [ -n "$cls" ] || continue
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then extract "$j" "$cls"; fi
    done
  done
  if [ -n "$cls" ]; then rm -f "$cls/META-INF/MANIFEST.MF"; fi
}

# --- unpack ---
unpack_aars "$adir/aar-files" "$adir/aars" "$classes"
unpack_aars "$adir/test-aar-files" "$adir/test-aars" "$testclasses"

# --- sources (kotlinc argfile) ---
if [ ${#sources[@]} -gt 0 ]; then
  list="$adir/kotlin-sources.txt"; : > "$list"; : > "$adir/java-sources.txt"
  n=0
  for root in "${sources[@]}"; do
    [ -d "$root" ] || continue
    while IFS= read -r f; do
      echo "$f" >> "$list"; n=$((n+1))
      case $f in *.java) echo "$f" >> "$adir/java-sources.txt";; esac
    done < <(find "$root" -type f \( -name '*.kt' -o -name '*.java' \) | sort)
  done
  echo "kotlinc sources: $n files listed -> $list"
fi

# --- aapt ---
[ -n "$manifest" ] || { echo "aapt skipped (no --manifest)"; exit 0; }
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "missing $framework: apt-get install android-framework-res" >&2; exit 1; }
res_args=()
if [ -n "$res" ] && [ -d "$res" ]; then res_args+=(-S "$res"); fi
pkgs=()
[ -n "$rextra" ] && pkgs+=("$rextra")
assets="$adir/assets"; rm -rf "$assets"; mkdir -p "$assets"
for d in $(ls -d "$adir"/aars/*/ 2>/dev/null | sort); do
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$assets/"; fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra_pkgs=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$gen"; mkdir -p "$gen"
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs; R for $manifest package + ${extra_pkgs//:/ }"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${res_args[@]}" -A "$assets" -I "$framework" \
  -J "$gen" -F "$adir/resources.ap_" --extra-packages "$extra_pkgs"
find "$gen" -name '*.java' | sort >> "$adir/java-sources.txt"
