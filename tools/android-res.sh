#!/bin/bash
# Run by the pom (exec-maven-plugin, generate-sources) from the project dir.
# Input: target/aars.txt = ':'-separated AAR paths in Maven resolution order (dependency:build-classpath).
# Output: AAR classes in target/classes, R.java in target/generated-sources/r,
#         target/resources.ap_ and com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
T=$PWD/target; U=$T/aar; GEN=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$U" "$GEN"; mkdir -p "$U" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
RES=(); ASSETS=(); n=0; [ -d src/main/assets ] && ASSETS+=(-A src/main/assets)
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
  case $aar in *.aar) ;; *) continue ;; esac
  n=$((n+1)); d=$U/$n-$(basename "$aar" .aar); mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -d "$d/res" ] && RES+=(-S "$d/res"); [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && cat "$d/R.txt" >> "$U/$pkg.rtxt"
done
rm -rf "$T/classes/META-INF/MANIFEST.MF" "$T/classes/module-info.class" "$T/classes/META-INF/versions"
# Rewrite the few aapt2-only constructs of the AARs' res into what aapt 1 reads.
grep -rh '<macro name=' "$U"/*/res/values*/ 2>/dev/null \
  | sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\b|\2|g#p' > "$U/macros.sed"
find "$U" -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i -f "$U/macros.sed" \
  -e '/<macro name=/d' \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
  -e 's#"@id/#"@+id/#g' \
  -e 's#<dimen name="\([^"]*\)">\([^<]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#g'
# Pin the ids of the hand-written reader R (co/ixtara/reader/R.java) for the resources that exist.
PIN=$T/pinned-res; rm -rf "$PIN"; mkdir -p "$PIN/values"
for r in src/main/res "$U"/*/res; do
  [ -d "$r" ] || continue
  find "$r" -mindepth 2 -maxdepth 2 -type f ! -path '*/values*' | sed -E 's#.*/([a-z]+)[^/]*/([^./]+)(\.9)?\.[a-z]+$#\1 \2#'
  cat "$r"/values*/*.xml 2>/dev/null | grep -oE '<(item type="[a-z]+"|[a-z-]+) name="[^"]+"' \
    | sed -E 's#<item type="([a-z]+)" name="([^"]+)"#\1 \2#; s#<([a-z-]+) name="([^"]+)"#\1 \2#; s#^(string|integer)-array #array #' | tr . _ || true
done | sort -u > "$U/existing.txt"
bash tools/r2public.sh src/main/java/co/ixtara/reader/R.java "$U/existing.txt" > "$PIN/values/public.xml"
aapt package -f -m --auto-add-overlay --max-res-version 29 \
  -M src/main/AndroidManifest.xml -S "$PIN" -S src/main/res "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$GEN" --output-text-symbols "$U" -F "$T/resources.ap_"
# aapt 1 aborts ("First type is not attr!") unless type 0x01 is attr or empty, but the hand-written R
# has anim there: public.xml builds anim as type 0x16 and leaves 0x01 empty; renumber 0x7f16.... -> 0x7f01....
if grep -q '^int anim [^ ]* 0x7f16' "$U/R.txt"; then
  sed -i 's/0x7f16\([0-9a-f]\{4\}\)/0x7f01\1/g' "$U/R.txt" $(find "$GEN" -name R.java)
  python3 - "$T/resources.ap_" 0x16 0x01 <<'PY'
import re, struct, sys, zipfile
path, a, b = sys.argv[1], int(sys.argv[2], 0), int(sys.argv[3], 0)
ref = re.compile(rb'\x08\x00\x00[\x01\x07]..' + bytes([a]) + rb'\x7f', re.S)   # Res_value reference 0x7f<a>xxxx
def refs(d): return ref.sub(lambda m: m.group()[:6] + bytes([b, 0x7f]), d)
def arsc(d):
    d = bytearray(refs(d)); off = struct.unpack_from('<H', d, 2)[0]
    while off < len(d):
        t, size = struct.unpack_from('<H2xI', d, off)
        if t == 0x200:                                   # package: swap type names, renumber type chunks
            ts, ks = struct.unpack_from('<I4xI', d, off + 268)
            s = off + ts + struct.unpack_from('<H', d, off + ts + 2)[0]
            d[s+4*(a-1):s+4*a], d[s+4*(b-1):s+4*b] = d[s+4*(b-1):s+4*b], d[s+4*(a-1):s+4*a]
            q = off + ks + struct.unpack_from('<I', d, off + ks + 4)[0]
            while q < off + size:
                if struct.unpack_from('<H', d, q)[0] in (0x201, 0x202) and d[q+8] == a: d[q+8] = b
                q += struct.unpack_from('<I', d, q + 4)[0]
        off += size
    return bytes(d)
zin = zipfile.ZipFile(path); items = [(i, zin.read(i)) for i in zin.infolist()]; zin.close()
with zipfile.ZipFile(path, 'w') as z:
    for i, d in items:
        z.writestr(i, arsc(d) if i.filename == 'resources.arsc' else refs(d) if i.filename.endswith('.xml') else d)
PY
fi
# One R class per library package, holding only the names in that AAR's R.txt, with the final ids.
for f in "$U"/*.rtxt; do
  pkg=$(basename "$f" .rtxt); mkdir -p "$GEN/${pkg//.//}"
  sort -u "$f" | awk -v pkg="$pkg" '
    NR==FNR { k=$2" "$3; $1=$2=$3=""; v[k]=substr($0,4); next }
    (k=$2" "$3) in v { t=$2; if (!(t in b)) o[++n]=t; x=v[k]
      if ($1=="int[]") { gsub(/[{}]/,"",x); b[t]=b[t] "    public static final int[] " $3 " = {" x "};\n" }
      else b[t]=b[t] "    public static final int " $3 " = " x ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i=1;i<=n;i++) print "  public static final class " o[i] " {\n" b[o[i]] "  }"; print "}" }
  ' "$U/R.txt" - > "$GEN/${pkg//.//}/R.java"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
P
