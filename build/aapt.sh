#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root, after
# maven-dependency-plugin copied the AARs to target/aar (main) and target/aar-test (main + test).
#  1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes);
#  2. copies each AAR's res to target/aar-res/NAME and rewrites what Debian's aapt (Android 10) rejects;
#  3. builds a tiny "android" package declaring attr lStar (API 31), linked as a second -I;
#  4. runs one aapt: the app's R.java with final ids and the resource APK Robolectric reads
#     (target/resources.ap_); then an R for each library package with resources (see below),
#     all in target/generated-sources/r.
# Skips all of it when nothing it reads changed since the last run.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
OUT_APK=$T/resources.ap_
STAMP=$T/aapt.stamp

command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "aapt.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res unzip)" >&2
  exit 1
}

# Builds sharing a work tree take turns; a later one finds the stamp fresh and skips.
mkdir -p $T && exec 9>$T/aapt.lock && flock 9
if [ -f "$STAMP" ] && [ -f "$OUT_APK" ] && [ -d $T/generated-sources/r ] && [ -d $T/classes/androidx ] &&
   [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aar $T/aar-test build/aapt.sh -newer "$STAMP" -print -quit)" ]; then
  exit 0
fi

rm -rf $T/aar-res $T/r.new $T/lstar "$STAMP"
mkdir -p $T/classes $T/test-classes $T/aar-res $T/r.new $T/lstar/res/values

# 1. classes
unpack_classes() { # aar dest
  local tmp j; tmp=$(mktemp -d)
  unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  rm -rf "$tmp"
}
for a in $T/aar/*.aar; do unpack_classes "$a" $T/classes; done
for a in $T/aar-test/*.aar; do
  [ -f "$T/aar/$(basename "$a")" ] || unpack_classes "$a" $T/test-classes
done

# 2. resources of each AAR, rewritten for aapt v1
res_dirs=() libs=()
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-res/$n
  mkdir -p "$d"
  unzip -qo "$a" 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -s "$d/R.txt" ] && libs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_dirs+=("$d/res")
done

# folders qualified for API 30 and above
find $T/aar-res -mindepth 3 -maxdepth 3 -type d -regextype posix-extended -regex '.*/res/[^/]*-v([3-9][0-9]|[0-9]{3,})' -exec rm -rf {} +

# <macro name="x">v</macro>: collect all, drop the definitions, inline @macro/x
find $T/aar-res -path '*/res/values*/*.xml' -print0 | xargs -0 grep -h -o '<macro name="[^"]*">[^<]*</macro>' \
  | sed 's#<macro name="\([^"]*\)">\([^<]*\)</macro>#\1\t\2#' > $T/aar-res/macros.tsv || true

find $T/aar-res -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -i -0777 -pe '
  BEGIN {
    local $/ = "\n"; open(my $f, "<", "'$T'/aar-res/macros.tsv") or die;
    while (<$f>) { chomp; my ($k, $v) = split /\t/, $_, 2; $M{$k} = $v; }
  }
  s{<macro name="[^"]*">[^<]*</macro>\s*}{}g;
  s{\@macro/([A-Za-z0-9_.]+)}{exists $M{$1} ? $M{$1} : die "unknown macro $1"}ge;
  s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<id name="([^"]*)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
  s{<attr\b[^>]*>}{ my $t = $&; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t }ge;
  s{<dimen name="([^"]*)">([^<]*%)</dimen>}{<item type="dimen" name="$1" format="fraction">$2</item>}g;
  if ($ARGV =~ m{/res/layout[^/]*/}) { s{"\@id/}{"\@+id/}g; }
'

# 3. attr android:lStar (API 31), absent from API 29's framework-res.apk
cat > $T/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $T/lstar/res/values/public.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk

# 4. one link: app res first (it wins), then the libraries'
args=(-S src/main/res)
for d in "${res_dirs[@]}"; do args+=(-S "$d"); done
# (aapt warns about lStar's id being past API 29's attrs once per use: filtered out)
if ! aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FW" -I $T/lstar/lstar.apk \
  "${args[@]}" -J $T/r.new -F $T/resources.new > $T/aapt.log 2>&1; then
  grep -v 'beyond type entryCount' $T/aapt.log >&2; exit 1
fi
grep -v 'beyond type entryCount' $T/aapt.log || true
# Each library's R: nested classes extending the app's (static fields resolve through the superclass),
# rather than aapt's --extra-packages copy of the whole R into every package (slow to compile).
appR=$T/r.new/com/ixvotix/atomic/R.java
sed -i 's/public static final class \([a-z]*\) {/public static class \1 {/' "$appR"
types=$(sed -n 's/^    public static class \([a-z]*\) {/\1/p' "$appR")
for pkg in $(printf '%s\n' "${libs[@]}" | sort -u); do
  dir=$T/r.new/${pkg//.//}; mkdir -p "$dir"
  { echo "package $pkg;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends com.ixvotix.atomic.R.$t {}"; done
    echo "}"; } > "$dir/R.java"
done
# swap the outputs in at once, for builds reading them meanwhile
mkdir -p $T/generated-sources && rm -rf $T/generated-sources/r && mv $T/r.new $T/generated-sources/r
mv -f $T/resources.new "$OUT_APK"
touch "$STAMP"
echo "aapt.sh: R for com.ixvotix.atomic and ${#libs[@]} libraries; $OUT_APK"
