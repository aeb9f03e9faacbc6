#!/usr/bin/env bash
# Runs before Maven's build (see build.sh). Makes the Android libraries (AARs) of the resolved dependency graph
# usable by a plain Maven/Kotlin build without Gradle or the Android SDK:
#  1. Gradle-published POMs often name an AAR-only module without <type>aar</type>: Maven then asks for a .jar
#     that does not exist. For each such module, fetch its .aar through Maven and install its classes
#     (classes.jar + libs/*.jar) as <artifactId>-<version>.jar in the local repository (recorded like
#     install:install-file does). Loops until every scope resolves.
#  2. AARs referenced with <type>aar</type>: merge their classes into build/android/aar-main.jar (main/runtime
#     scope) and build/android/aar-test.jar (test-only); pom.xml puts both on the class path (scope system).
#  3. res/ of all AARs (typed or converted) + src/main/res -> Debian's aapt -> R.java for the app package and
#     every library package (--extra-packages: same ids), and build/android/resources.ap_ for Robolectric.
#  4. build/android/test-resources/com/android/tools/test_config.properties (read by Robolectric).
# Usage: tools/android-prep.sh [mvn args such as -Dmaven.repo.local=/path]
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd); cd "$BASE"
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
OUT=$BASE/build/android; X=$OUT/aar; ST=$OUT/stamps; W=$OUT/fetch
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "android-prep: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)"; exit 1; }
REPO="$HOME/.m2/repository"
for a in "$@"; do case "$a" in -Dmaven.repo.local=*) REPO="${a#-Dmaven.repo.local=}";; esac; done
mkdir -p "$X" "$ST" "$W" "$OUT/classes-main" "$OUT/classes-test"
empty_jar() { [ -f "$1" ] || (cd "$OUT" && rm -rf e && mkdir -p e/META-INF && jar --create --file "$1" -C e .); }
empty_jar "$OUT/aar-main.jar"; empty_jar "$OUT/aar-test.jar"   # pom.xml's system-scope deps must exist to resolve

# 1. resolve; convert untyped references to AAR-only modules
ok=
for round in 1 2 3 4 5 6; do
  if mvn -B "$@" dependency:build-classpath@cp-main dependency:build-classpath@cp-test > "$W/resolve.log" 2>&1; then ok=1; break; fi
  missing=$(tr -d '\r' < "$W/resolve.log" | grep -o 'could not be resolved: .*' | head -1 \
            | sed 's/could not be resolved: //; s/: .*//' | tr ',' '\n' | sed 's/^ *//' | grep ':jar:' || true)
  [ -n "$missing" ] || { grep -E 'ERROR' "$W/resolve.log" | head -20; exit 1; }
  echo "android-prep: round $round: installing classes.jar of $(echo "$missing" | wc -l) AAR-only modules referenced without type"
  { echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>aar-fetch</artifactId><version>1</version><packaging>pom</packaging><dependencies>'
    echo "$missing" | while IFS=: read -r g a t v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'; } > "$W/pom.xml"
  mvn -B "$@" -q -f "$W/pom.xml" dependency:resolve > "$W/fetch.log" 2>&1 || { cat "$W/fetch.log"; exit 1; }
  echo "$missing" | while IFS=: read -r g a t v; do
    d="$REPO/$(echo "$g" | tr . /)/$a/$v"; x="$W/x/$g.$a"; rm -rf "$x"; mkdir -p "$x/classes"
    unzip -qo "$d/$a-$v.aar" -d "$x/aar"
    for j in "$x/aar/classes.jar" "$x"/aar/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$x/classes"; done
    rm -f "$x/classes/META-INF/MANIFEST.MF"
    jar --create --file "$d/$a-$v.jar" -C "$x/classes" .
    rm -f "$d/$a-$v.jar.lastUpdated"
    grep -q "^$a-$v.jar>=" "$d/_remote.repositories" 2>/dev/null || echo "$a-$v.jar>=" >> "$d/_remote.repositories"
  done
done
[ -n "$ok" ] || { echo "android-prep: dependencies still unresolved"; exit 1; }

# 2. unpack AARs; classes of typed AARs -> merged jars
resdirs=(); pkgs=(); declare -A seen; changed=
handle() { # <class-path entry> <main|test>
  local f=$1 scope=$2 aar key d p
  case "$f" in
    *.aar) aar=$f ;;
    *.jar) aar="${f%.jar}.aar"; [ -f "$aar" ] || return 0; scope="" ;;  # converted in step 1: its jar is on the class path
    *) return 0 ;;
  esac
  key="$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-8)"
  [ -n "${seen[$key]:-}" ] && return 0; seen[$key]=1
  d=$X/$key
  if [ ! -f "$ST/$key.unzipped" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    # aapt2-era syntax that Debian's aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>;
    # android:lStar (API 31) is unknown to Debian's framework-res.apk (API 29): drop it from styleables (androidx.core)
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    touch "$ST/$key.unzipped"
  fi
  if [ -n "$scope" ]; then
    echo "$key" >> "$OUT/$scope.list.new"
    if [ ! -f "$ST/$key.$scope" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$OUT/classes-$scope"; done
      touch "$ST/$key.$scope"; changed=1
    fi
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resdirs+=(-S "$d/res")
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  if [ -n "$p" ] && [ "$p" != "$PKG" ]; then pkgs+=("$p"); fi
  return 0
}
rm -f "$OUT"/*.list.new
for f in $(tr ':' '\n' < "$OUT/cp-main.txt"); do handle "$f" main; done
for f in $(tr ':' '\n' < "$OUT/cp-test.txt"); do handle "$f" test; done
touch "$OUT/main.list.new" "$OUT/test.list.new"
for s in main test; do
  if [ -n "$changed" ] || ! cmp -s "$OUT/$s.list.new" "$OUT/$s.list" || [ ! -s "$OUT/aar-$s.jar" ]; then
    if ! cmp -s "$OUT/$s.list.new" "$OUT/$s.list" && [ -f "$OUT/$s.list" ]; then   # set of AARs changed: rebuild from scratch
      rm -rf "$OUT/classes-$s" "$ST"/*."$s"; mkdir -p "$OUT/classes-$s"
      while read -r key; do for j in "$X/$key/classes.jar" "$X/$key"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$OUT/classes-$s"; done; touch "$ST/$key.$s"; done < "$OUT/$s.list.new"
    fi
    rm -f "$OUT/classes-$s/META-INF/MANIFEST.MF"; rm -f "$OUT/aar-$s.jar"
    jar --create --file "$OUT/aar-$s.jar" -C "$OUT/classes-$s" .
  fi
  mv "$OUT/$s.list.new" "$OUT/$s.list"
done

# 3. resources
# the app's own sub-packages that import an R of their own get one too (same ids)
pkgs+=($PKG.relay $PKG.sms $PKG.server $PKG.rules $PKG.templates)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$OUT/r"; mkdir -p "$OUT/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I $FRAMEWORK --min-sdk-version 24 --target-sdk-version 35 \
  --extra-packages "$extra" -J "$OUT/r" -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1 \
  || { cat "$OUT/aapt.log"; exit 1; }

# 4. Robolectric's build-system config
mkdir -p "$OUT/test-resources/com/android/tools"
cat > "$OUT/test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prep: ${#seen[@]} AARs, $(( ${#resdirs[@]} / 2 )) with resources; R for $PKG + $(echo "$extra" | tr ':' '\n' | grep -c .) library packages"
